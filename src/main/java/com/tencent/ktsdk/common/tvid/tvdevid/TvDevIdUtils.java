/*
 * Collects what the devid request and the devid layers need from outside their package: device
 * facts for the request, the shared query parameters and POST body, preferences, threads, storage
 * roots, and the MediaStore line read and write behind both devid MediaStore layers. Most methods
 * delegate to TvGuidUtils or the SDK's common helpers, so the devid and guid code share one
 * storage, lock and network path. Methods that catch failures log them and return "" or an empty
 * map instead.
 */
package com.tencent.ktsdk.common.tvid.tvdevid;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;

import com.LanmeVan.LanmeVan;
import com.tencent.ktsdk.common.common.CommonDeviceUtils;
import com.tencent.ktsdk.common.common.CommonSharedPreferences;
import com.tencent.ktsdk.common.common.CommonShellAPI;
import com.tencent.ktsdk.common.common.CommonURLMng;
import com.tencent.ktsdk.common.common.CommonUtils;
import com.tencent.ktsdk.common.log.TVCommonLog;
import com.tencent.ktsdk.common.tvid.tvguid.TvGuidUtils;
import com.tencent.ktsdk.main.UniSDKShell;
import com.tencent.ktsdk.main.shellmodule.ThreadPoolMng;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.Executor;

/**
 * Helpers of TvDevIdManager and GetTvDevIdRequest: device facts for the request, storage roots
 * and files, preferences, threads and the POST itself.
 */
class TvDevIdUtils {
    private static final String TAG = "TvDevIdUtils";

    // ---------------------------------------------------------------- request parts

    /**
     * Scheme with "://", as the SDK's other URLs use it (http in proxy mode).
     */
    static String getAPPRequestType() {
        return CommonURLMng.getUrlCommonPrefix();
    }

    /**
     * The license host the /i-tvbin/ services live on.
     */
    static String getVideoDomain() {
        return CommonShellAPI.getLicenseDomain();
    }

    static Context getAppContext() {
        return UniSDKShell.getContext();
    }

    static String getWifiMacAddress(Context context) {
        return CommonDeviceUtils.getWifiMacAddr(context);
    }

    /**
     * BSSID of the Wi-Fi access point, "" when not on Wi-Fi or not allowed.
     */
    static String getRouterWifiMacAddress(Context context) {
        try {
            WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = manager != null ? manager.getConnectionInfo() : null;
            String bssid = info != null ? info.getBSSID() : null;
            // A null BSSID maps to "", so callers never get null from this method.
            return bssid == null ? "" : bssid;
        } catch (Exception e) {
            TVCommonLog.e(TAG, "### getRouterWifiMacAddress ex:" + e.getMessage());
        }
        return "";
    }

    static String getEthMacAddress() {
        // Uses the app context itself, unlike the Wi-Fi MAC getter, which takes the caller's
        // context.
        return CommonDeviceUtils.getEthMac(getAppContext());
    }

    static int getCPUNumCores() {
        return CommonDeviceUtils.getCPUNumCores();
    }

    /**
     * Total memory in MB.
     */
    static int getTotalMemory() {
        // Integer division drops the remainder; e.g. 2,047 from getTotalMemory gives 1.
        return CommonDeviceUtils.getTotalMemory() / 1024;
    }

    /**
     * The first non-loopback IPv4 address under key "ipv4"; an empty map when there is none.
     */
    static HashMap<String, String> getLocalIp() {
        HashMap<String, String> result = new HashMap<>();
        try {
            // Interfaces and addresses are walked in enumeration order and the first match returns
            // at once, so with several IPv4 interfaces that order decides which one is reported.
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        result.put("ipv4", address.getHostAddress());
                        return result;
                    }
                }
            }
        } catch (Exception e) {
            TVCommonLog.e(TAG, "### getLocalIp ex:" + e.getMessage());
        }
        return result;
    }

    static String getAndroidID(Context context) {
        return CommonDeviceUtils.getAndroidID(context);
    }

    /**
     * The serial number where the app may read it, else Build.SERIAL (often "unknown").
     */
    static String getDeviceSN() {
        String serial = "";
        try {
            // Catching Throwable covers both a SecurityException when the permission is missing
            // and a NoSuchMethodError on releases before getSerial was added (API 26).
            serial = Build.getSerial();
        } catch (Throwable e) {
            serial = Build.SERIAL;
        }
        // Encoded here, so the value can go into a query string as it is.
        return serial == null ? "" : CommonUtils.urlEncode(serial);
    }

    static boolean isSDCardExist() {
        // These are the same checks the guid code uses, so both pick the same storage on a given
        // device.
        return TvGuidUtils.isSDCardExist();
    }

    static boolean isAndroidQAbove() {
        return TvGuidUtils.isAndroidQAbove();
    }

    /**
     * The cached TVSKey, possibly empty; an empty or expired key starts a fetch for later calls.
     */
    static String getTVSKey() {
        return LanmeVan.getTVSKey();
    }

    /**
     * The parameters every request of the SDK carries, without a leading "&amp;".
     */
    static String getCommonUrlSuffix() {
        // Only the guid is URL-encoded; the QUA is appended exactly as getPluginUpgradeQua returns
        // it.
        return "guid=" + CommonUtils.urlEncode(CommonShellAPI.getGuid())
                + "&Q-UA=" + CommonShellAPI.getPluginUpgradeQua();
    }

    /**
     * POST body: the ids kept now, form-encoded.
     */
    static String getTvDevIdList() {
        // Both values are read from TvDevIdManager at call time, so the body carries the ids as
        // they stand when the request is built.
        String appDevId = TvDevIdManager.getInstance().getAppDevId();
        CommDevId commDevId = TvDevIdManager.getInstance().getCommDevIdFromLayers();
        // Each value is URL-encoded, so a "|", "&" or "=" inside an id cannot split the form
        // fields.
        return "app_devid=" + CommonUtils.urlEncode(appDevId)
                + "&comm_devid=" + CommonUtils.urlEncode(commDevId.commDevId)
                + "&comm_devid_seq=" + CommonUtils.urlEncode(commDevId.commDevIdSeq);
    }

    /**
     * POST; "" on any failure (an empty answer is retried), never null.
     */
    static String getTvDevIdConnectUrlPostRst(String url, String cookie, String postBody) {
        // Shares the guid POST path, which turns a null response into "".
        return TvGuidUtils.getTvGuidConnectUrlPostRst(url, cookie, postBody);
    }

    // ---------------------------------------------------------------- preferences

    static String getStringForKey(String key, String def) {
        // Null is passed as the first argument, the same call TvGuidUtils makes, so devid and guid
        // keys land in the same preferences store.
        return CommonSharedPreferences.getStringForKey(null, key, def);
    }

    static void setStringForKey(String key, String value) {
        CommonSharedPreferences.setStringForKey(null, key, value);
    }

    static long getLongForKey(String key, long def) {
        // Longs go through TvGuidUtils, which keeps them as decimal strings and returns def for an
        // empty or unparsable value.
        return TvGuidUtils.getLongForKey(key, def);
    }

    static void setLongForKey(String key, long value) {
        TvGuidUtils.setLongForKey(key, value);
    }

    // ---------------------------------------------------------------- threads

    static Handler getTvDevIdHandler() {
        // The devid work runs on the common background handler, not the comm thread handler that
        // TvGuidUtils.getTvGuidHandler returns.
        return ThreadPoolMng.getInstance().getCommonBgThreadHandler();
    }

    static Executor getTvDevIdExecutor() {
        // This is the same executor that TvGuidUtils.getTvGuidExecutor returns, so devid and guid
        // tasks share its threads.
        return ThreadPoolMng.getInstance().getCommonExecutorService();
    }

    // ---------------------------------------------------------------- files

    /**
     * The app's own directory on external storage, "" when there is none.
     */
    static String getCacheRootDir() {
        try {
            // getExternalFilesDir returns null when shared storage is not available; that case and
            // any exception give "".
            File dir = getAppContext().getExternalFilesDir(null);
            return dir == null ? "" : dir.getAbsolutePath();
        } catch (Exception e) {
            TVCommonLog.e(TAG, "### getCacheRootDir ex:" + e.getMessage());
        }
        return "";
    }

    /**
     * Shared root of the guid and devid files, "" when there is no SD card.
     */
    static String getGuidAndTvDevidRootDir() {
        return TvGuidUtils.getGuidAndTvDevidRootDir();
    }

    /**
     * Root that older versions kept their files under ("ktcp_video" on the SD card), "" when
     * there is no SD card.
     */
    static String getFixedFilesRootDir() {
        // The card is checked first, so no path is built while nothing is mounted.
        if (!isSDCardExist()) {
            return "";
        }
        try {
            // e.g. a storage root /sdcard gives /sdcard/ktcp_video, beside the /sdcard/ktcp_tvid
            // folder that getGuidAndTvDevidRootDir returns.
            return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "ktcp_video";
        } catch (Exception e) {
            TVCommonLog.e(TAG, "### getFixedFilesRootDir ex:" + e.getMessage());
        }
        return "";
    }

    static String getPackageName() {
        return TvGuidUtils.getPackageName();
    }

    static String getPt() {
        // Returned as is; callers that build names from it lower- or upper-case it themselves.
        return UniSDKShell.getPT();
    }

    /**
     * Delegates, so devid files use the same one-line format and cross-process lock as the guid
     * files.
     */
    static boolean writeLineStringToFileWithProcessLock(File file, String line) {
        return TvGuidUtils.writeLineStringToFileWithProcessLock(file, line);
    }

    static String readLineStringFromFileWithProcessLock(File file) {
        return TvGuidUtils.readLineStringFromFileWithProcessLock(file);
    }

    /**
     * MediaStore selection shared by the two devid MediaStore layers.
     */
    static final String MEDIA_STORE_SELECTION = android.provider.MediaStore.Images.Media.DISPLAY_NAME + "=? "
            + "and " + android.provider.MediaStore.Images.Media.MIME_TYPE + "=? "
            + "and " + android.provider.MediaStore.Images.Media.RELATIVE_PATH + "=?";

    /**
     * Writes content to the MediaStore entry named displayName, replacing what it holds (the
     * devid layers must follow a CHECK that changes the ids), or adding it.
     */
    static void saveMediaStoreLine(String content, String displayName) {
        String mimeType = TvGuidUtils.getMediaStoreImageMimeType();
        String relativePath = TvGuidUtils.getMediaStoreImageRelativePath();
        // The three values fill the placeholders of MEDIA_STORE_SELECTION in order: display name,
        // MIME type, relative path.
        String[] args = new String[] {displayName, mimeType, relativePath};
        // Overwriting first and inserting only when that returns false keeps repeated saves from
        // adding several entries with the same name.
        if (!TvGuidUtils.overwriteAndroidQFile(content, TvGuidUtils.IMAGE_PROJECTION, MEDIA_STORE_SELECTION, args)) {
            TvGuidUtils.saveAndroidQFile(content, displayName, mimeType, relativePath);
        }
    }

    /**
     * The line kept in the MediaStore entry named displayName, "" when there is none.
     */
    static String readMediaStoreLine(String displayName) {
        String[] args = new String[] {displayName, TvGuidUtils.getMediaStoreImageMimeType(),
                TvGuidUtils.getMediaStoreImageRelativePath()};
        // Only the first matching entry is read, and only its first line, trimmed.
        return TvGuidUtils.getAndroidQFileString(TvGuidUtils.IMAGE_PROJECTION, MEDIA_STORE_SELECTION, args);
    }
}
