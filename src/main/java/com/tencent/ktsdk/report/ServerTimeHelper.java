/*
 * Keeps one shared instance that fetches the server clock and the client's WAN IP, and persists a
 * few report flags in shared preferences. fetchServerTime and refreshServerTime queue work on the
 * common executor. That work builds a query URL, calls the time endpoint and parses the JSON
 * reply. The parse stores the first server_time, saves client_ip, hands IP details to
 * WanIpInfoManager and triggers a foreground-app report. The constructor loads the last date
 * string, the report switch and the per-package live times from preferences, and every setter
 * writes its value back at once so the saved copy tracks memory.
 */
package com.tencent.ktsdk.report;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.ktsdk.common.common.CommonSdkData;
import com.tencent.ktsdk.common.common.CommonSharedPreferences;
import com.tencent.ktsdk.common.common.CommonURLConnReq;
import com.tencent.ktsdk.common.common.CommonURLMng;
import com.tencent.ktsdk.common.log.IpUtils;
import com.tencent.ktsdk.common.log.TVCommonLog;
import com.tencent.ktsdk.main.UniSDKShell;
import com.tencent.ktsdk.main.shellmodule.ThreadPoolMng;

import java.util.HashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerTimeHelper {

    /**
     * Server time taken from the reply, with 0 meaning none received yet. Only the first value is
     * kept until refreshServerTime sets it back to 0. It is written on an executor thread and read
     * without locking.
     */
    private long serverTime;

    /**
     * Field initializers run before this body, so appLiveTimeMap already exists when loadSavedData
     * fills it. canReportApp starts true and stays true when there is no context to load from.
     */
    private ServerTimeHelper() {
        serverTime = 0;
        canReportApp = true;
        Context context = UniSDKShell.getContext();
        if (context != null) {
            loadSavedData(context);
        }
    }

    // APP上报时间间隔
    private int msgReportSpan = 0;

    /**
     * Returns the cached span once it exceeds 1. Otherwise it reads msg_report_span_cfg (default
     * 5) and accepts only 4 to 39, replacing anything else with 5. For example, a stored 2 gives
     * 5, while a stored 10 gives 10 and is cached, so later calls skip preferences.
     */
    public int getMsgReportSpan() {
        if (msgReportSpan > 1) {
            return msgReportSpan;
        }

        msgReportSpan = CommonSharedPreferences.getIntForKey(UniSDKShell.getContext(), "msg_report_span_cfg",
            5); // 默认值为5
        if (msgReportSpan > 3 && msgReportSpan < 40) {
            return msgReportSpan;
        } else {
            msgReportSpan = 5;
            return msgReportSpan;
        }
    }

    private boolean canReportApp;

    private final String lastDateKey = "last_date_value";
    private final String appLiveTimeKey = "app_live_time";
    private final String canReportAppKey = "can_report_app";

    private String lastDateValue = "";
    private HashMap<String, Integer> appLiveTimeMap = new HashMap<String, Integer>();

    /**
     * Each put rewrites the whole map to preferences as JSON, so putting a package that is already
     * present replaces its earlier time.
     */
    public void putAppLiveTime(String appPkg, int appLiveTime) {
        if (appLiveTimeMap == null) {
            appLiveTimeMap = new HashMap<String, Integer>();
        }
        appLiveTimeMap.put(appPkg, appLiveTime);
        saveAppLiveTimes();
    }

    /**
     * Unknown packages read as 0, which is also the kind of value loadSavedData drops on reload.
     */
    public int getAppLiveTime(String appPkg) {
        if (appLiveTimeMap == null) {
            appLiveTimeMap = new HashMap<String, Integer>();
        }

        if (appLiveTimeMap.containsKey(appPkg)) {
            return appLiveTimeMap.get(appPkg);
        } else {
            return 0;
        }
    }

    public boolean getCanReportApp() {
        return canReportApp;
    }

    /**
     * The flag is stored as int 1 or 0 under can_report_app, matching loadSavedData, which treats
     * any nonzero value as true.
     */
    public void setCanReportApp(boolean canReportApp) {
        this.canReportApp = canReportApp;
        if (this.canReportApp) {
            CommonSharedPreferences.setIntForKey(UniSDKShell.getContext(), canReportAppKey, 1);
        } else {
            CommonSharedPreferences.setIntForKey(UniSDKShell.getContext(), canReportAppKey, 0);
        }
    }

    public void setLastDateValue(String mLastDateValue) {
        lastDateValue = mLastDateValue;
        CommonSharedPreferences.setStringForKey(UniSDKShell.getContext(), lastDateKey, lastDateValue);
    }

    public String getLastDateValue() {
        return lastDateValue;
    }

    /**
     * Double-checked locking: the volatile field makes the fully constructed instance visible to
     * threads that skip the synchronized block.
     */
    private static volatile ServerTimeHelper instance = null;
    private static byte[] LOCK = new byte[0];

    public static ServerTimeHelper getInstance() {
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new ServerTimeHelper();
                }
            }
        }
        return instance;
    }

    public long getServerTime() {
        return serverTime;
    }

    /**
     * Empties the date value and the live-time map, both in memory and in preferences. serverTime
     * and the report switch are left as they are.
     */
    public void clearData() {
        this.lastDateValue = "";
        if (appLiveTimeMap != null) {
            appLiveTimeMap.clear();
        }

        if (UniSDKShell.getContext() != null) {
            CommonSharedPreferences.setStringForKey(UniSDKShell.getContext(), lastDateKey, "");
            CommonSharedPreferences.setStringForKey(UniSDKShell.getContext(), appLiveTimeKey, "");
        }
    }

    /**
     * Appends the query to the base URL from CommonURLMng, with a random number so each request
     * differs. A non-empty extraIp adds ipdetail=1 and extraipdetail, and that parameter name is
     * what makes parseServerTimeResponse read the IP detail objects.
     */
    private String buildServerTimeUrl(String extraIp) {
        String qua = CommonSdkData.genMTAQUA(UniSDKShell.getContext(), true, "", false);
        String guid = GuidDataManager.getGuid();

        String url = getServerTimeUrl()
            + "otype=json" + "&randnum=" + String.valueOf(Math.random()) + "&guid=" + guid + "&Q-UA=" + qua;
        if (!TextUtils.isEmpty(extraIp)) {
            url += "&ipdetail=1&extraipdetail=" + extraIp;
        }

        return url;
    }

    private String getServerTimeUrl() {
        return CommonURLMng.getServerTimeUrl();
    }

    /**
     * Runs on an executor thread and blocks on the network. Any exception here, or one from
     * parsing that is not a JSONException, is logged and dropped, leaving serverTime unchanged.
     */
    private void requestServerTime(String requestUrl) {
        try {
            TVCommonLog.i("ServerTimeHelper", "requestUrl:" + requestUrl);

            String result = CommonURLConnReq.connectUrl(requestUrl, null);
            parseServerTimeResponse(result, requestUrl);
        } catch (Exception e) {
            TVCommonLog.e("ServerTimeHelper", "getRequestInfo ex: " + e.toString());
        }
    }

    private void parseServerTimeResponse(String result, String requestUrl) {
        try {
            TVCommonLog.i("ServerTimeHelper", "parseOutput jsonResult: " + result);

            JSONObject root = new JSONObject(result);
            if (root.has("data")) {
                JSONObject data = root.optJSONObject("data");
                String clientIp = "";

                // Each detail is formatted as "[ip-" followed by backbone, country, province, city
                // and town joined without separators. Both strings and the bare IPs go to
                // WanIpInfoManager, and each is empty when its object is absent.
                if (requestUrl.contains("extraipdetail")) {
                    String extraipdetail = "";
                    String ipdetail = "";

                    String extraip = "";
                    String ip = "";
                    if (data.has("extraipdetail")) {
                        JSONObject jsonObject = data.optJSONObject("extraipdetail");
                        extraipdetail = "[" + jsonObject.optString("ip") + "-" +
                            jsonObject.optString("backbone") + jsonObject.optString("country") +
                            jsonObject.optString("province")+ jsonObject.optString("city") +
                            jsonObject.optString("town") + "]";

                        TVCommonLog.i("ServerTimeHelper", "extraIpInfo: " + extraipdetail);
                        extraip = jsonObject.optString("ip");
                    }
                    if (data.has("ipdetail")) {
                        JSONObject jsonObject = data.optJSONObject("ipdetail");
                        ipdetail = "[" + jsonObject.optString("ip") + "-" +
                            jsonObject.optString("backbone") + jsonObject.optString("country")
                            + jsonObject.optString("province")+ jsonObject.optString("city") +
                            jsonObject.optString("town") + "]";
                        TVCommonLog.i("ServerTimeHelper", "clientIpInfo: " + ipdetail);
                        ip = jsonObject.optString("ip");
                    }
                    WanIpInfoManager.fetchIpDetailInfo(ip, extraip, ipdetail, extraipdetail);
                }

                if (data.has("client_ip")) {
                    clientIp = data.optString("client_ip");
                    IpUtils.saveIp(UniSDKShell.getContext(), clientIp);
                }
                // Only the first server_time after a reset is stored, and only then is
                // reportForegroundApp called. Repeated replies therefore neither overwrite the
                // time nor report twice.
                if (data.has("server_time")) {
                    if (serverTime == 0) {
                        serverTime = data.getLong("server_time");
                        TVCommonLog.i("ServerTimeHelper", "parseOutput serverTime: "
                            + serverTime + ", clientIp: " + clientIp);
                        AppReportManager.reportForegroundApp();
                    } else {
                        TVCommonLog.i("ServerTimeHelper", "parseOutput serverTime is 0");
                    }
                }
            }
        } catch (JSONException e) {
            TVCommonLog.e("ServerTimeHelper", "parseOutput get serverTime error, e: " + e.toString());
        }
    }

    /**
     * Does not clear serverTime, so while a time is held the reply only updates IP data.
     * refreshServerTime clears it first so that the next reply is stored.
     */
    public void fetchServerTime(final String extraipdetail) {
        ThreadPoolMng.getInstance().getCommonExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                requestServerTime(buildServerTimeUrl(extraipdetail));
            }
        });
    }

    /**
     * Resetting before queueing means getServerTime returns 0 until the new reply is parsed.
     */
    public void refreshServerTime() {
        serverTime = 0;
        ThreadPoolMng.getInstance().getCommonExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                requestServerTime(buildServerTimeUrl(""));
            }
        });
    }

    private void loadSavedData(Context context) {
        lastDateValue = CommonSharedPreferences.getStringForKey(context, lastDateKey, "");
        if (CommonSharedPreferences.getIntForKey(UniSDKShell.getContext(),canReportAppKey,1) != 0) {
            canReportApp = true;
        } else {
            canReportApp = false;
        }
        if (appLiveTimeMap == null) {
            appLiveTimeMap = new HashMap<String, Integer>();
        }
        // Stored as a JSON array of objects with app_pkg and live_time. Entries with an empty
        // package or a non-positive time are skipped. A malformed string is logged, keeping
        // whatever entries were read before the failure.
        String mAppLiveTime = CommonSharedPreferences.getStringForKey(context, appLiveTimeKey, "");
        if (!TextUtils.isEmpty(mAppLiveTime)) {
            try {
                JSONArray array = new JSONArray(mAppLiveTime);
                if (array != null && array.length() >= 1) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject jsonObject = array.getJSONObject(i);
                        String appPkg = jsonObject.optString("app_pkg", "");
                        int appLiveTime = jsonObject.optInt("live_time", 0);
                        if (!TextUtils.isEmpty(appPkg) && appLiveTime > 0) {
                            appLiveTimeMap.put(appPkg, appLiveTime);
                        }
                    }
                }
            } catch (Exception ex) {
                TVCommonLog.e("ServerTimeHelper", "initSaveData ex: " + ex.toString());
            }
        }
    }

    /**
     * A fresh JSONObject is created after each put so every array element is a separate object;
     * reusing one would make every entry point at the last package written.
     */
    private void saveAppLiveTimes() {
        if (appLiveTimeMap == null) {
            CommonSharedPreferences.setStringForKey(UniSDKShell.getContext(), appLiveTimeKey, "");
            return;
        }
        try {
            JSONArray array = new JSONArray();
            JSONObject jsonObject = new JSONObject();
            Set<String> set = appLiveTimeMap.keySet();
            for (String appPkg : set) {
                jsonObject.put("app_pkg", appPkg);
                jsonObject.put("live_time", appLiveTimeMap.get(appPkg));
                array.put(jsonObject);
                jsonObject = new JSONObject();
            }
            String value = array.toString();
            CommonSharedPreferences.setStringForKey(UniSDKShell.getContext(), appLiveTimeKey, value);
        } catch (Exception ex) {
            TVCommonLog.e("ServerTimeHelper", "saveAppLiveTime ex: " + ex.toString());
        }
    }
}
