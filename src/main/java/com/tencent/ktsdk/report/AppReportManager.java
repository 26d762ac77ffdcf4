/*
 * Drives foreground-app stat reports on the common background handler thread. reportForegroundApp
 * pins the server time against the elapsed-realtime clock and posts firstRunnable; each report
 * then reposts tickRunnable after the configured span, so one chain of ticks keeps running. The
 * current server time is the base server time plus the elapsed time since the base, so changes to
 * the device wall clock do not move it.
 */
package com.tencent.ktsdk.report;

import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;

import com.tencent.ktsdk.common.common.CommonSdkData;
import com.tencent.ktsdk.common.log.TVCommonLog;
import com.tencent.ktsdk.main.UniSDKShell;
import com.tencent.ktsdk.main.shellmodule.ThreadPoolMng;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Reports the host app as the foreground app, with the minutes it has been in front today.
 * Started by ServerTimeHelper once the server time is known; days are counted on the server's
 * clock. After the first report it reports again every ServerTimeHelper.getMsgReportSpan()
 * minutes, adding that span to the app's live time (kept by ServerTimeHelper, reset when the
 * day changes). Reports go through MtaReportMng and only while ReportSwitch is on and
 * ServerTimeHelper.getCanReportApp() (config msg_report_span_cfg, is_can_report).
 */
class AppReportManager {
    private static final String TAG = "AppReportManager";
    static final String EVENT_FOREGROUND_APP = "tv_unisdk_foreground_app";

    /**
     * Guards baseServerTimeMs and baseElapsedMs together, so report never reads one updated and
     * the other not.
     */
    private static final Object LOCK = new Object();
    /** Server time (ms) taken at baseElapsedMs. */
    private static long baseServerTimeMs = 0;
    private static long baseElapsedMs = 0;

    /**
     * Kept as single instances so that removeCallbacks in report can find a pending tick and
     * cancel it before posting the next.
     */
    private static final Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            report(true);
        }
    };

    private static final Runnable firstRunnable = new Runnable() {
        @Override
        public void run() {
            report(false);
        }
    };

    /**
     * Reports at once (live time unchanged) and (re)starts the periodic report. Does nothing before
     * the server time is known. Reports run on the common background thread, one at a time.
     */
    static void reportForegroundApp() {
        long serverTime = ServerTimeHelper.getInstance().getServerTime();
        if (serverTime <= 0) {
            TVCommonLog.i(TAG, "reportForegroundApp, no server time");
            return;
        }
        synchronized (LOCK) {
            // The server sends seconds; a value already in ms is taken as is.
            baseServerTimeMs = serverTime < 100000000000L ? serverTime * 1000 : serverTime;
            baseElapsedMs = SystemClock.elapsedRealtime();
        }
        ThreadPoolMng.getInstance().getCommonBgThreadHandler().post(firstRunnable);
    }

    /**
     * One report; addSpan adds one report span to the live time first. Always schedules the next
     * tick, so reporting resumes when the config allows it again.
     */
    private static void report(boolean addSpan) {
        ServerTimeHelper helper = ServerTimeHelper.getInstance();
        int spanMin = helper.getMsgReportSpan();
        Handler handler = ThreadPoolMng.getInstance().getCommonBgThreadHandler();
        // Removing first keeps at most one tick pending. A reportForegroundApp call while ticks
        // are running therefore restarts the period instead of starting a second chain.
        handler.removeCallbacks(tickRunnable);
        // The span is in minutes: 5 gives a delay of 5 * 60 * 1000 = 300,000 ms. The long literals
        // keep the product in long arithmetic.
        handler.postDelayed(tickRunnable, spanMin * 60L * 1000L);

        if (!ReportSwitch.enabled || !helper.getCanReportApp()) {
            TVCommonLog.i(TAG, "report, not allowed, switch: " + ReportSwitch.enabled);
            return;
        }
        long nowMs;
        synchronized (LOCK) {
            nowMs = baseServerTimeMs + (SystemClock.elapsedRealtime() - baseElapsedMs);
        }
        // SimpleDateFormat is given no time zone, so the day boundary follows the device's default
        // zone.
        String date = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(nowMs));
        if (!TextUtils.equals(date, helper.getLastDateValue())) {
            // A new day (or the first report): live times start again from 0.
            helper.clearData();
            helper.setLastDateValue(date);
        }
        String pkg = CommonSdkData.getPackageName();
        int liveTime = helper.getAppLiveTime(pkg);
        if (addSpan) {
            // Live time grows by the span per tick, not by measured time. With a 5-minute span and
            // three ticks after the first report, it reads 15.
            liveTime += spanMin;
            helper.putAppLiveTime(pkg, liveTime);
        }
        Map<String, String> data = new HashMap<>();
        data.put("app_pkg", pkg);
        data.put("live_time", "" + liveTime);
        data.put("date", date);
        data.put("server_time", "" + (nowMs / 1000));
        data.put("span", "" + spanMin);
        MtaReportMng.reportMtaData(MtaReportInit.getReportProperties(3, EVENT_FOREGROUND_APP, data,
                UniSDKShell.getPR()), true);
    }
}
