/*
 * Provides the guid stored by TvGuidUtils and sends one device-info report on the common
 * background handler thread. scheduleInitInfoReport posts an InitInfoReportRunnable. When asked to
 * wait, it reposts itself every second while no guid is stored and tries remain, then calls
 * sendDeviceReport. sendDeviceReport checks ReportSwitch and the context before it collects the
 * device fields. Every step runs on the same handler thread, so the retries of one runnable never
 * overlap.
 */
package com.tencent.ktsdk.report;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.tencent.ktsdk.common.common.CommonDeviceUtils;
import com.tencent.ktsdk.common.common.CommonSdkData;
import com.tencent.ktsdk.common.log.TVCommonLog;
import com.tencent.ktsdk.common.tvid.tvguid.TvGuidUtils;
import com.tencent.ktsdk.main.UniSDKShell;
import com.tencent.ktsdk.main.shellmodule.ThreadPoolMng;

import java.util.HashMap;
import java.util.Map;

/**
 * Gives the reporters the device's guid and sends the start-up device report.
 */
public class GuidDataManager {
    private static final String TAG = "GuidDataManager";
    /** Event id of the start-up device report. */
    public static final String EVENT_DEVICE_INFO = "tv_unisdk_device_info";

    /** Waiting for the guid before the device report: checks every second, at most 30 times. */
    private static final long GUID_WAIT_STEP_MS = 1000;
    private static final int GUID_WAIT_MAX_TRIES = 30;

    private static volatile GuidDataManager instance = null;

    private GuidDataManager() {
    }

    /**
     * The instance has no fields; only scheduleInitInfoReport needs an instance, and every caller
     * gets the same one.
     */
    public static GuidDataManager getInstance() {
        if (instance == null) {
            synchronized (GuidDataManager.class) {
                if (instance == null) {
                    instance = new GuidDataManager();
                }
            }
        }
        return instance;
    }

    /**
     * The current guid as TvGuidUtils.notifyGuidFetched stored it (box_guid); "" while none is
     * known. Never null.
     */
    public static String getGuid() {
        return TvGuidUtils.getSPBoxGuid();
    }

    /**
     * Sends one device report (event {@link #EVENT_DEVICE_INFO}) through MtaReportMng on the common
     * background thread. With waitForGuid the report waits until a guid is stored (the guid fetch
     * runs in parallel at start-up), at most about 30 s, and is then sent with or without it.
     * Nothing is sent while ReportSwitch is off.
     */
    public void scheduleInitInfoReport(boolean waitForGuid) {
        final Handler handler = ThreadPoolMng.getInstance().getCommonBgThreadHandler();
        // With waitForGuid false, triesLeft is 0 and the first run sends at once, even without a
        // guid.
        handler.post(new InitInfoReportRunnable(handler, waitForGuid ? GUID_WAIT_MAX_TRIES : 0));
    }

    private static class InitInfoReportRunnable implements Runnable {
        private final Handler handler;
        /**
         * Remaining waits; it changes only on the handler thread, so it needs no lock.
         */
        private int triesLeft;

        InitInfoReportRunnable(Handler handler, int triesLeft) {
            this.handler = handler;
            this.triesLeft = triesLeft;
        }

        @Override
        public void run() {
            // If no guid ever appears, the 30 tries give 30 one-second delays and the 31st run
            // sends without a guid. Once a guid is stored, the next run sends at once.
            if (triesLeft > 0 && TextUtils.isEmpty(getGuid())) {
                triesLeft--;
                // Reposting the same object carries the decremented count into the next run.
                handler.postDelayed(this, GUID_WAIT_STEP_MS);
                return;
            }
            sendDeviceReport();
        }
    }

    private static void sendDeviceReport() {
        // The switch is read when the report is due, not when it was scheduled, so a switch turned
        // on during the guid wait still lets the report go.
        if (!ReportSwitch.enabled) {
            TVCommonLog.i(TAG, "sendDeviceReport, report switch off");
            return;
        }
        Context context = UniSDKShell.getContext();
        if (context == null) {
            TVCommonLog.i(TAG, "sendDeviceReport, context is null");
            return;
        }
        Map<String, String> data = new HashMap<>();
        data.put("model", CommonDeviceUtils.getModel(context));
        data.put("board", CommonDeviceUtils.getBoard(context));
        data.put("device", CommonDeviceUtils.getDevice());
        data.put("manufacturer", CommonDeviceUtils.getManufacturer());
        data.put("android_id", CommonDeviceUtils.getAndroidID(context));
        data.put("wifi_mac", CommonDeviceUtils.getWifiMacAddr(context));
        // Numbers are turned into text by concatenation because the data map holds only strings.
        data.put("total_memory", "" + CommonDeviceUtils.getTotalMemory());
        data.put("cpu_cores", "" + CommonDeviceUtils.getCPUNumCores());
        data.put("resolution", CommonSdkData.getScreenResolution(context));
        data.put("os_version", Build.VERSION.RELEASE);
        data.put("api_level", "" + Build.VERSION.SDK_INT);
        TVCommonLog.i(TAG, "sendDeviceReport, guid known: " + !TextUtils.isEmpty(getGuid()));
        // systemEvent true: the data (macs, android id) is not written to the log by MtaReportMng.
        MtaReportMng.reportMtaData(MtaReportInit.getReportProperties(3, EVENT_DEVICE_INFO, data,
                UniSDKShell.getPR()), true);
    }
}
