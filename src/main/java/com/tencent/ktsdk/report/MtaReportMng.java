/*
 * Turns JSON report strings into custom key-value events sent through StatService. reportMtaData
 * parses the string and picks a begin, end or plain event by type. Each of those calls parseKV,
 * which builds a Properties of account fields, the event's own data entries and device
 * identifiers, and then sends it. All work is static, and every failure is logged and swallowed
 * rather than thrown to the caller.
 */
package com.tencent.ktsdk.report;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.ktsdk.common.common.AccountDBHelper;
import com.tencent.ktsdk.common.common.CommonDeviceUtils;
import com.tencent.ktsdk.common.common.CommonSdkData;
import com.tencent.ktsdk.common.common.CommonShellAPI;
import com.tencent.ktsdk.common.log.TVCommonLog;
import com.tencent.ktsdk.common.tvid.tvdevid.TvDevIdManager;
import com.tencent.ktsdk.main.UniSDKShell;
import com.tencent.ktsdk.main.sdk_interface.ReportInterface;
import com.tencent.odk.StatService;

import java.util.Iterator;
import java.util.Properties;

import org.json.JSONObject;

public class MtaReportMng implements ReportInterface{

    private static final String TAG = "MtaReportMng";
    private static String report_sdk_ver = "V2.0.4";
    private Context context;

    /**
     * Captures the shared context at construction; the static reporting paths read
     * UniSDKShell.getContext() again on each call instead.
     */
    public MtaReportMng(){
        context = UniSDKShell.getContext();
    }

    @Override
    public void mtaReport(String data) {
        reportMtaData(data);
    }

    public static String getVersion(){
        return report_sdk_ver;
    }
    
    /**
     * Single-argument entry. It drops empty input, and it also drops the report while UniSDKShell
     * has no context. It then forwards with systemEvent false, so the raw data is logged.
     */
    public static void reportMtaData(String reportData) {
        if (!TextUtils.isEmpty(reportData)) {
            if (UniSDKShell.getContext() != null) {
                reportMtaData(reportData, false);
            } else {
                TVCommonLog.i(TAG, "getContext() is null");
            }
        }
    }

    /**
     * systemEvent only controls the log line; true reports the same event without logging its
     * payload. This overload skips the context check done above.
     */
    public static void reportMtaData(String reportData, boolean systemEvent) {
        if (!TextUtils.isEmpty(reportData)) {
            if (!systemEvent) {
                TVCommonLog.i(TAG, "reportMtaData, reportData: " + reportData);
            }
            // 解析
            try {
                JSONObject json = new JSONObject(reportData);
                if (json.has("event_type") && json.has("event_id")) {
                    String eventId = json.optString("event_id", "");
                    // Input lacking event_id or event_type is dropped silently. Type 1 starts a
                    // timed event, 2 ends one, and any other value goes out as a plain event. A
                    // non-numeric type such as "x" falls to the default 3 and so is also plain.
                    int eventType = json.optInt("event_type", 3);
                    String pr = json.optString("pr", "VIDEO");
                    String eventKv = "";
                    // org.json optString yields "" for an absent key, so eventKv is then empty and
                    // parseKV adds no event entries. When data is a nested object, its JSON text
                    // is passed on and parsed again in parseKV.
                    String data = json.optString("data");
                    if (data != null) {
                        eventKv = data.toString();
                    }
                    switch (eventType) {
                        case 1:
                            reportBeginEvent(eventId, pr, eventKv);
                            break;
                        case 2:
                            reportEndEvent(eventId, pr, eventKv);
                            break;
                        default:   //其余类型按普通 KV 事件上报
                            reportKvEvent(eventId, pr, eventKv);
                            break;
                    }
                }
            } catch (Throwable e) {
                TVCommonLog.e(TAG, "reportMtaData, ex: " + e.toString());
            }
        }
    }

    /**
     * Order matters. Account fields are set first. The event's data entries come next and can
     * replace them, e.g. a data key "appid". Last come guid, the device ids, qua, apk_name,
     * eth_mac and all_sdk_vers, which override same-named data keys.
     */
    private static Properties parseKV(String pr, String eventKv) {
        Context context = UniSDKShell.getContext();
        Properties properties = new Properties();
        try {
            // Properties rejects null values, so a null from any getter here gets past the
            // NoClassDefFoundError catch, and reportMtaData's catch then drops the whole event.
            properties.setProperty("pull_from", CommonShellAPI.getPlatformId());

            // A non-empty kt_login selects the stored account. Otherwise the play-side values from
            // CommonShellAPI are used, and the license account and user id are left blank.
            String ktLogin = AccountDBHelper.getInstance().getKtLogin();
            if (!TextUtils.isEmpty(ktLogin)) {
                properties.setProperty("appid", UniSDKShell.getAppid());
                properties.setProperty("kt_login", ktLogin);
                properties.setProperty("main_login", AccountDBHelper.getInstance().getMainLogin());
                properties.setProperty("kt_license_account", AccountDBHelper.getInstance().getThdAccountId());
                properties.setProperty("kt_userid", AccountDBHelper.getInstance().getKtUserId());
                properties.setProperty("openid", AccountDBHelper.getInstance().getOpenId());
                properties.setProperty("access_token", AccountDBHelper.getInstance().getAccessToken());
                properties.setProperty("vuserid", AccountDBHelper.getInstance().getVuserId());
                properties.setProperty("vusession", AccountDBHelper.getInstance().getVuSession());
            } else {
                properties.setProperty("appid", CommonShellAPI.getPlayQQAppId());
                properties.setProperty("kt_login", CommonShellAPI.getPlayKtLogin());
                properties.setProperty("main_login", CommonShellAPI.getPlayMainLogin());
                properties.setProperty("kt_license_account", "");
                properties.setProperty("kt_userid", "");
                properties.setProperty("openid", CommonShellAPI.getPlayOpenId());
                properties.setProperty("access_token", CommonShellAPI.getPlayAccessToken());
                properties.setProperty("vuserid", CommonShellAPI.getPlayVuserid());
                properties.setProperty("vusession", CommonShellAPI.getPlayVusession());
            }

            String licenseUserId = UniSDKShell.getLicenseUserId();
            properties.setProperty("license_user_id", licenseUserId);
        } catch (NoClassDefFoundError e) {
            TVCommonLog.e(TAG, "parseKV, ex: " + e.toString());
        }

        if (!TextUtils.isEmpty(eventKv)) {
            try {
                JSONObject json = new JSONObject(eventKv);
                Iterator it = json.keys();
                // Entries are copied as strings and an empty key is skipped; a failing entry ends
                // the loop while earlier ones stay.
                while (it.hasNext()) {
                    String key = it.next().toString();
                    if (key != null && !"".equals(key)) {
                        properties.setProperty(key, json.getString(key));
                    }
                }
            } catch (Exception e) {
                TVCommonLog.e(TAG, "parseKV, ex: " + e.toString());
            }
        }
        properties.setProperty("guid", GuidDataManager.getGuid());
        properties.setProperty("tv_app_devid", TvDevIdManager.getInstance().getTvDevIdAppDevId());
        properties.setProperty("tv_devid", TvDevIdManager.getInstance().getTvDevIdComDevId());
        properties.setProperty("tv_devid_seq", TvDevIdManager.getInstance().getTvDevIdComDevIdSeq());
        properties.setProperty("qua", CommonSdkData.genMTAQUA(context, false, pr, true));
        properties.setProperty("apk_name", CommonSdkData.getPackageName());
        properties.setProperty("eth_mac", CommonDeviceUtils.getEthMac(context));

        properties.setProperty("all_sdk_vers", KtcpMtaSdk.getVersInfo());   //所有sdk版本
        return properties;
    }

    /**
     * The three senders differ only in the StatService call; each builds a fresh Properties, so
     * nothing carries over between events.
     */
    private static void reportKvEvent(String eventId, String pr, String eventKv) {
        Properties properties = parseKV(pr, eventKv);
        StatService.trackCustomKVEvent(UniSDKShell.getContext(), eventId, properties);
    }

    private static void reportBeginEvent(String eventId, String pr, String eventKv) {
        Properties properties = parseKV(pr, eventKv);
        StatService.trackCustomBeginKVEvent(UniSDKShell.getContext(), eventId, properties);
    }

    private static void reportEndEvent(String eventId, String pr, String eventKv) {
        Properties properties = parseKV(pr, eventKv);
        StatService.trackCustomEndKVEvent(UniSDKShell.getContext(), eventId, properties);
    }

}
