/*
 * Reads hardware facts from /proc and /sys files, from system services and from Build. Every
 * failure becomes 0 or "", so callers can put the result straight into a request.
 */
package com.tencent.ktsdk.common.common;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.tencent.ktsdk.common.log.TVCommonLog;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Device facts for requests and reports. Getters never return null; the names that go into the
 * QUA unencoded (device, model, board, manufacturer) come URL-encoded.
 */
public class CommonDeviceUtils {
    private static final String TAG = "CommonDeviceUtils";

    /**
     * Total memory in KB, from /proc/meminfo; 0 when unknown.
     */
    public static int getTotalMemory() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"))) {
            // Only the first line is parsed; for example, "MemTotal:  2048000 kB" splits into
            // three parts, and parts[1] gives 2048000.
            String line = reader.readLine();
            if (line != null) {
                String[] parts = line.trim().split("\\s+");
                return Integer.parseInt(parts[1]);
            }
        } catch (IOException | RuntimeException e) {
            TVCommonLog.e(TAG, "getTotalMemory ex: " + e.toString());
        }
        return 0;
    }

    public static int getCPUNumCores() {
        // The number of processors available to the VM at this moment.
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * The wired MAC address as "aa:bb:cc:dd:ee:ff", or "" when there is none.
     */
    public static String getEthMac(Context context) {
        // context is unused; a device without eth0 gives "".
        return readLine("/sys/class/net/eth0/address");
    }

    public static String getWifiMacAddr(Context context) {
        // The sysfs file is tried first; WifiManager is asked only when that gives nothing and a
        // context exists.
        String mac = readLine("/sys/class/net/wlan0/address");
        if (TextUtils.isEmpty(mac) && context != null) {
            try {
                WifiManager manager = (WifiManager) context.getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);
                WifiInfo info = manager != null ? manager.getConnectionInfo() : null;
                // A null info or address becomes "", keeping the never-null rule.
                mac = info != null && info.getMacAddress() != null ? info.getMacAddress() : "";
            } catch (RuntimeException e) {
                TVCommonLog.e(TAG, "getWifiMacAddr ex: " + e.toString());
            }
        }
        return mac;
    }

    public static String getAndroidID(Context context) {
        if (context == null) {
            return "";
        }
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Settings can return null, so "" is returned instead.
        return id != null ? id : "";
    }

    public static String getDevice() {
        // Encoded because these names can hold spaces or other characters a URL cannot carry; null
        // gives "".
        return CommonUtils.urlEncode(Build.DEVICE);
    }

    public static String getModel(Context context) {
        return CommonUtils.urlEncode(Build.MODEL);
    }

    public static String getBoard(Context context) {
        return CommonUtils.urlEncode(Build.BOARD);
    }

    public static String getManufacturer() {
        return CommonUtils.urlEncode(Build.MANUFACTURER);
    }

    private static String readLine(String path) {
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String line = reader.readLine();
            // Trimmed to drop the trailing newline; an empty file gives "".
            return line != null ? line.trim() : "";
        } catch (IOException e) {
            return "";
        }
    }
}
