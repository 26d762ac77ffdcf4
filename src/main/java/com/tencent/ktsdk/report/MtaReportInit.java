/*
 * Configures the stat module's hosts and assembles report payloads. getReportProperties turns an
 * event type, id, pr and KV map into the JSON string that MtaReportMng.reportMtaData reads;
 * reportEvent and the other reporters in this package use it with type 3 for KV events.
 * getPluginUpgradeProperties builds a flat Properties set instead, taking identity from
 * TvDevIdManager, AccountDBHelper and CommonShellAPI.
 */
package com.tencent.ktsdk.report;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.ktsdk.common.common.AccountDBHelper;
import com.tencent.ktsdk.common.common.CommonLicenseHostMng;
import com.tencent.ktsdk.common.common.CommonSdkData;
import com.tencent.ktsdk.common.common.CommonShellAPI;
import com.tencent.ktsdk.common.log.TVCommonLog;
import com.tencent.ktsdk.common.tvid.tvdevid.TvDevIdManager;
import com.tencent.ktsdk.main.UniSDKShell;
import com.tencent.odk.StatConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sets up the stat module and builds the report data the SDK sends through it.
 */
public class MtaReportInit {
    private static final String TAG = "MtaReportInit";

    /**
     * Points the stat module at the license's report hosts (odk, btrace and mid). Called by the
     * start-up chain before the first event; callers catch Throwable.
     */
    public static void init() {
        CommonLicenseHostMng hostMng = CommonLicenseHostMng.getInstance();
        StatConfig.setOdkHost(hostMng.getOdkHost());
        StatConfig.setBtraceHost(hostMng.getBtraceHost());
        StatConfig.setMidRequestUrl(hostMng.getMidRequestUrl());
        TVCommonLog.i(TAG, "init, odk host: " + hostMng.getOdkHost());
    }

    /**
     * Builds the JSON MtaReportMng.reportMtaData parses: event_type (1 begin, 2 end, other KV),
     * event_id, pr (left out when empty, so the reader's default "VIDEO" applies) and data, an
     * object of the given KV pairs (empty for null). Never null.
     */
    public static String getReportProperties(int eventType, String eventId, Map<String, String> data, String pr) {
        JSONObject json = new JSONObject();
        try {
            json.put("event_type", eventType);
            // A null event id becomes "", so the key is always present.
            json.put("event_id", eventId == null ? "" : eventId);
            if (!TextUtils.isEmpty(pr)) {
                json.put("pr", pr);
            }
            JSONObject kv = new JSONObject();
            if (data != null) {
                for (Map.Entry<String, String> entry : data.entrySet()) {
                    // Entries with null or empty keys are skipped, and null values become "", so
                    // every value in data is a string: {"a":null} yields {"a":""}.
                    if (!TextUtils.isEmpty(entry.getKey())) {
                        kv.put(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
                    }
                }
            }
            json.put("data", kv);
        } catch (JSONException e) {
            TVCommonLog.e(TAG, "getReportProperties, ex: " + e.toString());
        }
        return json.toString();
    }

    /**
     * Properties for the plugin-upgrade stat event: pr, tn, the platform id (pull_from), guid,
     * devids, QUA and the account ids (the stored login, else the ids the business passed in).
     * Tokens are not included. Values are never null.
     */
    public static Properties getPluginUpgradeProperties(Context context, String pr, String tn, String platformId) {
        // Properties is a Hashtable, which throws NullPointerException on a null value; for that
        // reason the getters are wrapped in nonNull.
        Properties properties = new Properties();
        properties.setProperty("pr", nonNull(pr));
        properties.setProperty("tn", nonNull(tn));
        properties.setProperty("pull_from", nonNull(platformId));
        // GuidDataManager.getGuid returns "" rather than null, so it needs no nonNull wrap.
        properties.setProperty("guid", GuidDataManager.getGuid());
        properties.setProperty("tv_app_devid", nonNull(TvDevIdManager.getInstance().getTvDevIdAppDevId()));
        properties.setProperty("tv_devid", nonNull(TvDevIdManager.getInstance().getTvDevIdComDevId()));
        properties.setProperty("tv_devid_seq", nonNull(TvDevIdManager.getInstance().getTvDevIdComDevIdSeq()));
        properties.setProperty("qua", nonNull(CommonSdkData.genMTAQUA(context, false, pr, true)));
        properties.setProperty("apk_name", nonNull(CommonSdkData.getPackageName()));
        String ktLogin = AccountDBHelper.getInstance().getKtLogin();
        // A non-empty stored kt_login selects the branch. With one, all account ids come from
        // AccountDBHelper; otherwise they come from the ids the business passed through
        // CommonShellAPI, and kt_userid is set to "".
        if (!TextUtils.isEmpty(ktLogin)) {
            properties.setProperty("appid", UniSDKShell.getAppid());
            properties.setProperty("kt_login", ktLogin);
            properties.setProperty("main_login", nonNull(AccountDBHelper.getInstance().getMainLogin()));
            properties.setProperty("kt_userid", nonNull(AccountDBHelper.getInstance().getKtUserId()));
            properties.setProperty("openid", nonNull(AccountDBHelper.getInstance().getOpenId()));
            properties.setProperty("vuserid", nonNull(AccountDBHelper.getInstance().getVuserId()));
        } else {
            properties.setProperty("appid", CommonShellAPI.getPlayQQAppId());
            properties.setProperty("kt_login", CommonShellAPI.getPlayKtLogin());
            properties.setProperty("main_login", CommonShellAPI.getPlayMainLogin());
            properties.setProperty("kt_userid", "");
            properties.setProperty("openid", CommonShellAPI.getPlayOpenId());
            properties.setProperty("vuserid", CommonShellAPI.getPlayVuserid());
        }
        properties.setProperty("license_user_id", UniSDKShell.getLicenseUserId());
        return properties;
    }

    /**
     * Sends a module's event (for example HttpDNS: type 4, module "httpdns", code 1008, the HTTP
     * code as errCode) as a KV stat event with id module, through MtaReportMng, which adds the
     * account, guid, devid and QUA properties. extra (may be null) adds KV pairs; a null or empty
     * pr uses the shell's PR. A null context sends nothing.
     */
    public static void reportEvent(Context context, int reportType, String module, int code, int errCode,
            String msg, Map<String, String> extra, String pr) {
        // An empty module would give an event with no id, so it is rejected along with a null
        // context.
        if (context == null || TextUtils.isEmpty(module)) {
            TVCommonLog.i(TAG, "reportEvent, no context or module");
            return;
        }
        // Copying extra into a new map leaves the caller's map unchanged. The fixed keys are put
        // afterwards, so report_type, code, err_code and msg replace any same-named extra keys.
        Map<String, String> data = new HashMap<>();
        if (extra != null) {
            data.putAll(extra);
        }
        data.put("report_type", "" + reportType);
        data.put("code", "" + code);
        data.put("err_code", "" + errCode);
        data.put("msg", nonNull(msg));
        // Module "httpdns", type 4, code 1008, errCode 404, a null msg and no extra give
        // event_type 3, event_id "httpdns" and data
        // {"report_type":"4","code":"1008","err_code":"404","msg":""}.
        MtaReportMng.reportMtaData(getReportProperties(3, module,
                data, TextUtils.isEmpty(pr) ? UniSDKShell.getPR() : pr), true);
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }
}
