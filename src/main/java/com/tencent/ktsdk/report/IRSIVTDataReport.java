/*
 * Collects measurement events as URLs, keeps them in a pending list mirrored into
 * SharedPreferences, and sends them one at a time on a background handler, waiting longer after
 * each failure. The three public report methods build a URL on the shared background executor and
 * pass it to saveCacheData, which queues and persists it. They then call triggerReport, which
 * posts ReportRunnable only while no send loop is active. Each run takes the head entry and sends
 * it. On failure it re-queues the entry at the tail, on success it rewrites the persisted cache,
 * and it reposts itself until the list is empty. The lock guards pendingReports and reportRunning
 * across the executor and handler threads.
 */
package com.tencent.ktsdk.report;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.tencent.ktsdk.common.common.CommonDeviceUtils;
import com.tencent.ktsdk.common.common.CommonFunctionCfg;
import com.tencent.ktsdk.common.common.CommonSdkData;
import com.tencent.ktsdk.common.common.CommonShellAPI;
import com.tencent.ktsdk.common.common.CommonURLConnReq;
import com.tencent.ktsdk.common.common.CommonURLMng;
import com.tencent.ktsdk.common.common.Md5Utils;
import com.tencent.ktsdk.common.log.TVCommonLog;
import com.tencent.ktsdk.main.UniSDKShell;
import com.tencent.ktsdk.main.shellmodule.ThreadPoolMng;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONObject;

public class IRSIVTDataReport {

    // IRS上报地址
    private static final String hmtsReportUrl = CommonURLMng.getUrlHttpPrefix()
            + "m.irs01.com/hmts2s?_t=i&_z=m&from=api&_ua=UA-APP-ID-PLACEHOLDER";
    /**
     * Base URL for playback events; buildReportUrl starts every start and heart_beat URL with it,
     * so sendReport sends those by GET.
     */
    private static final String hvtReportUrl = CommonURLMng.getUrlHttpPrefix()
            + "irs01.com/hvt?_ua=UA-APP-ID-PLACEHOLDER-2&_t=i&_z=m&os=0&app_name=exampleapp";

    /**
     * Caches the device-wide part of playback URLs; filled on the first buildReportUrl call and
     * reused for the rest of the process, so a later change in MAC, OS version or app version is
     * not picked up.
     */
    private static String commonParams = "";

    /**
     * Overwritten from CommonFunctionCfg when the singleton is built; when false, every public
     * method returns at once and initCacheData wipes any persisted queue.
     */
    private static boolean enabled = true;

    /**
     * Delays between sends, chosen by the consecutive failure count in getRetryIntervalMs.
     */
    private static int defaultIntervalMs = 2000;
    private static int intervalLevel1Ms = 5000;
    private static int intervalLevel2Ms = 16000;
    private static int intervalLevel3Ms = 60000;
    private static int intervalLevel4Ms = 600000;
    private static int intervalLevel5Ms = 3600000;

    /**
     * volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile IRSIVTDataReport instance;

    /**
     * Guards pendingReports and reportRunning and serializes the SharedPreferences rewrite;
     * ReportRunnable re-enters it when it calls saveCacheData while already holding it.
     */
    private final byte[] lock = new byte[0];
    private final String cachePrefKey = "isr_cache_data";

    /**
     * Counts consecutive failed sends across all entries, not per entry; any success or empty
     * entry resets it to 0.
     */
    private int failCount = 0;
    private int currentDelayMs = defaultIntervalMs;

    /**
     * FIFO of report URLs waiting to be sent; saveCacheData caps it at 2000 in memory, while only
     * the newest 1000 are persisted.
     */
    private ArrayList<String> pendingReports;

    private Handler handler;
    private Runnable reportRunnable;
    /**
     * True from the moment triggerReport posts the runnable until the runnable finds the list
     * empty, so two send loops never run at once.
     */
    private boolean reportRunning;

    /**
     * Maps failure count to delay: 0 gives 2000 ms, 1 gives 5000, 2 gives 16000, 3 gives 60000, 4
     * gives 600000, and 5 or more gives 3600000 ms; a negative count falls back to 2000.
     */
    private static int getRetryIntervalMs(int count) {
        int intervalMs = defaultIntervalMs;
        if (count == 1) {
            intervalMs = intervalLevel1Ms;
        } else if (count == 2) {
            intervalMs = intervalLevel2Ms;
        } else if (count == 3) {
            intervalMs = intervalLevel3Ms;
        } else if (count == 4) {
            intervalMs = intervalLevel4Ms;
        } else if (count >= 5) {
            intervalMs = intervalLevel5Ms;
        }
        return intervalMs;
    }

    /**
     * Restores entries persisted by an earlier session but does not start sending them; that waits
     * for the next triggerReport call.
     */
    private IRSIVTDataReport() {
        enabled = CommonFunctionCfg.isSupportIrsReport();
        pendingReports = new ArrayList<String>();
        handler = ThreadPoolMng.getInstance().getCommonBgThreadHandler();
        reportRunnable = new ReportRunnable();
        reportRunning = false;
        initCacheData();
    }

    public static IRSIVTDataReport getInstance() {
        if (instance == null) {
            synchronized (IRSIVTDataReport.class) {
                if (instance == null) {
                    instance = new IRSIVTDataReport();
                }
            }
        }
        return instance;
    }

    /**
     * When reporting is disabled, clears any persisted queue. Otherwise it parses the stored JSON,
     * splits its irs_data value on commas and appends at most the first 1000 pieces to the pending
     * list. A missing context leaves the list empty, and a parse error is logged, keeping whatever
     * was added before it.
     */
    private void initCacheData() {
        Context context = UniSDKShell.getContext();
        if (context == null) {
            return;
        }
        if (!enabled) {
            TVCommonLog.d("IRSIVTDataReport", "### initCacheData not enable return.");
            try {
                SharedPreferences config = context.getSharedPreferences("mta_sdk_pref", 0);
                String data = config.getString(cachePrefKey, "");
                if (!TextUtils.isEmpty(data)) {
                    SharedPreferences.Editor editor = config.edit();
                    editor.putString(cachePrefKey, "");
                    editor.apply();
                    TVCommonLog.d("IRSIVTDataReport", "### initCacheData clear data.");
                }
            } catch (Exception e) {
            }
            return;
        }
        synchronized (lock) {
            try {
                SharedPreferences config = context.getSharedPreferences("mta_sdk_pref", 0);
                String data = config.getString(cachePrefKey, "");
                if (!TextUtils.isEmpty(data)) {
                    JSONObject jsonObject = new JSONObject(data);
                    String irsData = jsonObject.optString("irs_data", "");
                    if (!TextUtils.isEmpty(irsData)) {
                        String arrayDatas[] = irsData.split(",");
                        if (arrayDatas != null && arrayDatas.length > 0) {
                            TVCommonLog.i("IRSIVTDataReport", "### initCacheData size: " + arrayDatas.length);
                            int nCount = 0;
                            for (String s : arrayDatas) {
                                nCount++;
                                pendingReports.add(s);
                                // Stops after the 1000th entry, matching the 1000-entry window
                                // that saveCacheData writes.
                                if (nCount >= 1000) {
                                    break;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                TVCommonLog.e("IRSIVTDataReport", "### initCacheData, ex: " + e.toString());
            }
        }
    }

    /**
     * Appends non-empty data to the pending list and rewrites the whole persisted copy from the
     * list. Passing null, as ReportRunnable does after a success, only rewrites the copy, so the
     * sent entry drops out of storage.
     */
    private void saveCacheData(String data) {
        Context context = UniSDKShell.getContext();
        if (context == null) {
            return;
        }
        synchronized (lock) {
            try {
                if (!TextUtils.isEmpty(data)) {
                    int max_memory_save_count = 2000;
                    // Once 2000 entries are held, the new entry is dropped and the persisted copy
                    // is left untouched.
                    if (pendingReports.size() >= max_memory_save_count) {
                        TVCommonLog.e("IRSIVTDataReport", "### saveCacheData MAX_MEMORY_SAVE_COUNT return");
                        return;
                    }
                    pendingReports.add(data);
                }
                int pendingReportsSize = pendingReports.size();
                TVCommonLog.d("IRSIVTDataReport", "### saveCacheData report list size:" + pendingReportsSize);
                SharedPreferences config = context.getSharedPreferences("mta_sdk_pref", 0);
                SharedPreferences.Editor editor = config.edit();
                JSONObject top = new JSONObject();
                // An empty list is stored as an empty irs_data string, which initCacheData treats
                // as nothing to restore.
                if (pendingReportsSize < 1) {
                    top.put("irs_data", "");
                } else {
                    StringBuffer sb = new StringBuffer();
                    // Only the newest 1000 entries are written: with 1500 queued, indices 500 to
                    // 1499 are joined with commas, and the oldest 500 exist only in memory.
                    int startIndex = pendingReportsSize >= 1000 ? pendingReportsSize - 1000 : 0;
                    for (int i = startIndex; i < pendingReportsSize; i++) {
                        String item = pendingReports.get(i);
                        if (!TextUtils.isEmpty(item)) {
                            sb.append(item);
                            if (i != pendingReportsSize - 1) {
                                sb.append(",");
                            }
                        }
                    }
                    top.put("irs_data", sb.toString());
                }
                editor.putString(cachePrefKey, top.toString());
                editor.apply();
            } catch (Throwable e) {
                TVCommonLog.e("IRSIVTDataReport", "### saveCacheData, ex: " + e.toString());
            }
        }
    }

    /**
     * Queues a device-description report; enabled is checked on the caller's thread, and the URL
     * is built on the background executor.
     */
    public void reportIRSHmt() {
        if (!enabled) {
            TVCommonLog.d("IRSIVTDataReport", "### reportIRSHmt not enable return.");
            return;
        }
        ThreadPoolMng.getInstance().getCommonBgExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                String urlString = buildClientDataUrl();
                saveCacheData(urlString);
                // 触发上报
                triggerReport();
            }
        });
    }

    /**
     * Queues a playback event of type "start"; videoId and channelId are placed into the URL as
     * given.
     */
    public void reportIRSStartPlayer(final String videoId, final String channelId,
            final long spend, final long progress) {
        if (!enabled) {
            TVCommonLog.d("IRSIVTDataReport", "### reportIRSStartPlayer not enable return.");
            return;
        }
        ThreadPoolMng.getInstance().getCommonBgExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                String urlString = buildReportUrl("start", videoId, channelId, spend, progress);
                saveCacheData(urlString);
                // 触发上报
                triggerReport();
            }
        });
    }

    /**
     * Queues a playback event of type "heart_beat", built the same way as a start event.
     */
    public void reportIRSStopPlayer(final String videoId, final String channelId,
            final long spend, final long progress) {
        if (!enabled) {
            TVCommonLog.d("IRSIVTDataReport", "### reportIRSStopPlayer not enable return.");
            return;
        }
        ThreadPoolMng.getInstance().getCommonBgExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                String urlString = buildReportUrl("heart_beat", videoId, channelId, spend, progress);
                saveCacheData(urlString);
                // 触发上报
                triggerReport();
            }
        });
    }


    /**
     * Starts the send loop if there is work and none is running; repeat calls while a loop is
     * active only log and return.
     */
    public void triggerReport() {
        if (!enabled) {
            TVCommonLog.d("IRSIVTDataReport", "### triggerReport not enable return.");
            return;
        }
        synchronized (lock) {
            if (pendingReports != null && pendingReports.size() > 0) {
                if (!reportRunning) {
                    reportRunning = true;
                    handler.post(reportRunnable);
                } else {
                    TVCommonLog.d("IRSIVTDataReport", "### triggerReport mIsReportRunning return.");
                }
            } else {
                TVCommonLog.d("IRSIVTDataReport", "### triggerReport report list empty return.");
            }
        }
    }

    /**
     * Runs on the background handler; each invocation sends one entry, then either ends the loop
     * or reposts itself.
     */
    private class ReportRunnable implements Runnable {

        @Override
        public void run() {
            boolean retryOk = false;
            String report = "";
            // On an empty list remove(0) throws; the exception is caught and report stays empty,
            // so that pass counts as a success.
            synchronized (lock) {
                try {
                    TVCommonLog.i("IRSIVTDataReport", "### IRSReportRunnable size: " + pendingReports.size());
                    report = pendingReports.remove(0);
                } catch (Exception e) {
                    TVCommonLog.e("IRSIVTDataReport", "### IRSReportRunnable Exception: " + e.toString());
                }
            }
            if (TextUtils.isEmpty(report)) {
                retryOk = true;
            } else {
                retryOk = sendReport(report);
            }
            // A failure raises the count and lengthens the next delay. For example, two failures
            // in a row give 16000 ms, and the next success resets it to 2000 ms.
            if (!retryOk) {
                failCount++;
            } else {
                failCount = 0;
            }
            currentDelayMs = getRetryIntervalMs(failCount);
            synchronized (lock) {
                // The failed entry goes to the tail, so the rest of the queue is tried before it
                // again; the persisted copy still holds it because saveCacheData is not called on
                // this path.
                if (!retryOk) {
                    // 当前上报失败,重新加入队列,按失败次数延迟时间再重试
                    pendingReports.add(report);
                } else {
                    // 当前上报成功,更新本地缓存数据
                    saveCacheData(null);
                }
                // The emptiness check and the clearing of reportRunning share the lock with
                // triggerReport. An entry added at the same moment is therefore either seen here
                // or starts a fresh loop. While entries remain, the handler reposts this runnable
                // after currentDelayMs.
                if (pendingReports.size() < 1) {
                    // 上报队列为空, 退出runnable
                    reportRunning = false;
                    TVCommonLog.i("IRSIVTDataReport", "### IRSReportRunnable report list empty quit IRSReportRunnable");
                    return;
                }
            }
            // 队列里还有上报数据,继续调用,走timerDelay
            handler.postDelayed(reportRunnable, currentDelayMs);
            TVCommonLog.i("IRSIVTDataReport", "### IRSReportRunnable next postDelayed:" + currentDelayMs);
        }
    }

    /**
     * Entries that start with the client-data base URL are sent as a form POST to that base URL,
     * and everything else is fetched with GET. Only HTTP 200 counts as success; any other code or
     * an exception returns false, which leads to a retry.
     */
    private boolean sendReport(String report) {
        try {
            int statusCode = 0;
            String url = report;
            if (!TextUtils.isEmpty(url) && url.startsWith(hmtsReportUrl)) {
                String downloadUrl = hmtsReportUrl;
                StringBuffer postData = new StringBuffer();
                // The +1 skips the '&' after the base URL: base + "&type=client_data&..." yields
                // the body "type=client_data&...", with the ua parameter appended. A URL no longer
                // than the base plus one character posts an empty body.
                if (url.length() > hmtsReportUrl.length() + 1) {
                    postData.append(url.substring(hmtsReportUrl.length() + 1));
                    postData.append("&").append("_ua=UA-APP-ID-PLACEHOLDER");
                }
                statusCode = CommonURLConnReq.connectUrlPostFormRet(downloadUrl, null, postData.toString());
                TVCommonLog.i("IRSIVTDataReport", "connectUrl: " + downloadUrl + ", statusCode: " + statusCode);
                TVCommonLog.i("IRSIVTDataReport", "connectUrl post data: " + postData.toString());
            } else {
                statusCode = CommonURLConnReq.connectUrlRet(url, null);
                TVCommonLog.i("IRSIVTDataReport", "connectUrl: " + url + ", statusCode: " + statusCode);
            }
            if (statusCode == 200) {
                return true;
            }
        } catch (Exception ex) {
            TVCommonLog.e("IRSIVTDataReport", "Exception: " + ex.getMessage());
        }
        return false;
    }

    /**
     * Builds a playback event URL from the cached device part plus per-event fields and a fresh
     * millisecond timestamp.
     */
    private static String buildReportUrl(String type, final String videoId, final String channelId, final long spend, final long progress) {
        if (TextUtils.isEmpty(commonParams)) {
            String os_version = "android";
            try {
                os_version = URLEncoder.encode(android.os.Build.VERSION.RELEASE, "UTF-8");
            } catch (Exception e) {
            }
            StringBuffer sb1 = new StringBuffer();
            sb1.append(hvtReportUrl);
            // The MAC is hashed twice with MD5 before it is sent, and device_name is the PT and
            // channel joined with no separator.
            sb1.append("&mac=").append(Md5Utils.MD5(Md5Utils.MD5(getFormattedMacAddress())));
            sb1.append("&os_version=").append(os_version);
            sb1.append("&device_name=").append(UniSDKShell.getPT() + UniSDKShell.getChannel());
            String appVersion = CommonSdkData.getVersionName(UniSDKShell.getContext());
            sb1.append("&app_version=").append(appVersion);
            commonParams = sb1.toString();
        }
        StringBuffer sb = new StringBuffer();
        sb.append(commonParams);
        sb.append("&type=").append(type);
        sb.append("&v_id=").append(videoId);
        sb.append("&p_channel_id=").append(channelId);
        sb.append("&spend=").append(spend);
        sb.append("&progress=").append(progress);
        sb.append("&ts=").append(System.currentTimeMillis());
        sb.append("&p_client_id=").append(CommonShellAPI.getGuid());
        return sb.toString();
    }

    /**
     * Prefers the Ethernet MAC and falls back to Wi-Fi when it is empty or all zeros. The result
     * has its colons removed and is upper-cased, so "aa:bb:cc:dd:ee:ff" becomes "AABBCCDDEEFF"; an
     * empty Wi-Fi result is returned unchanged.
     */
    private static String getFormattedMacAddress() {
        String mac = CommonDeviceUtils.getEthMac(UniSDKShell.getContext());
        if (TextUtils.isEmpty(mac) || "00:00:00:00:00:00".equalsIgnoreCase(mac)) {
            mac = CommonDeviceUtils.getWifiMacAddr(UniSDKShell.getContext());
        }
        if (!TextUtils.isEmpty(mac)) {
            mac = mac.replaceAll(":", "");
            mac = mac.toUpperCase();
        }
        return mac;
    }

    /**
     * Builds the device-description URL; because it starts with the client-data base URL,
     * sendReport POSTs it.
     */
    private static String buildClientDataUrl() {
        // Each Build field is URL-encoded on its own; if encoding fails, the fallback stays,
        // "android" for the OS version and empty for the others.
        String os_version = "android";
        try {
            os_version = URLEncoder.encode(android.os.Build.VERSION.RELEASE, "UTF-8");
        } catch (Exception e) {
        }
        String model = "";
        try {
            model = URLEncoder.encode(android.os.Build.MODEL, "UTF-8");
        } catch (Exception e) {
        }
        String manufacturer = "";
        try {
            manufacturer = URLEncoder.encode(android.os.Build.MANUFACTURER, "UTF-8");
        } catch (Exception e) {
        }
        String producer = "";
        try {
            producer = URLEncoder.encode(android.os.Build.PRODUCT, "UTF-8");
        } catch (Exception e) {
        }

        StringBuffer sb = new StringBuffer();
        sb.append(hmtsReportUrl);
        sb.append("&type=client_data");
        sb.append("&device_id=").append(CommonShellAPI.getGuid());
        String appVersion = CommonSdkData.getVersionName(UniSDKShell.getContext());
        sb.append("&app_version=").append(appVersion);
        sb.append("&channel_id=").append(UniSDKShell.getChannel());
        // os and sr are fixed values, not read from the device.
        sb.append("&os=0&sr=0x0");
        sb.append("&mac=").append(Md5Utils.MD5(Md5Utils.MD5(getFormattedMacAddress())));
        sb.append("&os_version=").append(os_version);
        sb.append("&androidid=").append(CommonDeviceUtils.getAndroidID(UniSDKShell.getContext()));
        sb.append("&device_name=").append(UniSDKShell.getPT() + UniSDKShell.getChannel());
        sb.append("&model=").append(model);
        sb.append("&manufacturer=").append(manufacturer);
        sb.append("&producer=").append(producer);
        sb.append("&ts=").append(System.currentTimeMillis());
        return sb.toString();
    }

}
