/*
 * Each loadingCommonCfg call runs one request-and-store pass: a task on the common executor builds
 * the URL, parses the answer's data object and writes each usable entry to preferences, key by
 * key. Nothing is cached in memory; the stored values are the only state, and readers see each key
 * as soon as its commit returns. Keys with no known reader are stored by their JSON type, so new
 * functions need no change here.
 */
package com.tencent.ktsdk.common.devicefunction;

import android.text.TextUtils;

import com.tencent.ktsdk.common.common.CommonSdkData;
import com.tencent.ktsdk.common.common.CommonSharedPreferences;
import com.tencent.ktsdk.common.common.CommonURLConnReq;
import com.tencent.ktsdk.common.common.CommonURLMng;
import com.tencent.ktsdk.common.log.TVCommonLog;
import com.tencent.ktsdk.main.UniSDKShell;
import com.tencent.ktsdk.main.shellmodule.ThreadPoolMng;
import com.tencent.ktsdk.report.GuidDataManager;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * Fetches the functions the server knows this device supports (get_apk_functions) and stores each
 * one in CommonSharedPreferences (null context), where their readers look for them:
 * is_support_play_speed (int, CommonFunctionCfg.isSupportPlaySpeed) and is_support_hdcp (String,
 * the preload's hdcp parameter). A failed fetch changes nothing, so the stored values stay in use.
 */
public class DeviceFunctionManager {
    private static final String TAG = "DeviceFunctionManager";

    /** Read with getIntForKey (-1 not adapted, 0 no, 1 yes). */
    public static final String IS_SUPPORT_PLAY_SPEED = "is_support_play_speed";
    /** Read with getStringForKey, default "0". */
    public static final String IS_SUPPORT_HDCP = "is_support_hdcp";

    /**
     * Queues the fetch on the common executor and returns at once.
     */
    public static void loadingCommonCfg() {
        // The request is a synchronous call, so it runs off the calling thread; nothing waits for
        // it or reports its result.
        ThreadPoolMng.getInstance().getCommonExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                // data is null on every failure, so no partial answer is ever stored.
                JSONObject data = requestDeviceFunction();
                if (data != null) {
                    saveDeviceFunction(data);
                } else {
                    TVCommonLog.e(TAG, "### loadingCommonCfg fail, stored functions kept");
                }
            }
        });
    }

    /**
     * Returns the answer's data object, or null on any failure (network, non-JSON body, ret != 0).
     */
    private static JSONObject requestDeviceFunction() {
        // Parameters follow the base URL directly with no separator added, and the guid and QUA
        // are appended as returned.
        String url = CommonURLMng.getDeviceFunctionUrl() + "guid=" + GuidDataManager.getGuid()
                + "&Q-UA=" + CommonSdkData.getPluginQUA(UniSDKShell.getContext()) + "&format=json";
        try {
            TVCommonLog.i(TAG, "### requestDeviceFunction url: " + url);
            String result = CommonURLConnReq.connectUrl(url, null);
            TVCommonLog.i(TAG, "### requestDeviceFunction result: " + result);
            // A null or non-JSON body throws here and ends in the catch, giving null.
            JSONObject root = new JSONObject(result);
            // getJSONObject and getInt throw when result or ret is missing, which also returns
            // null.
            JSONObject ret = root.getJSONObject("result");
            int retCode = ret.getInt("ret");
            // Example: {"result":{"ret":0},"data":{...}} yields the data object, while ret 1 logs
            // msg and falls through to null.
            if (retCode == 0) {
                return root.getJSONObject("data");
            }
            TVCommonLog.e(TAG, "ret != 0, ret: " + retCode + ", msg: " + ret.optString("msg"));
        } catch (Exception e) {
            TVCommonLog.e(TAG, "requestDeviceFunction ex: " + e.toString());
        }
        return null;
    }

    /**
     * Numbers are stored with setIntForKey and strings with setStringForKey; other values are
     * skipped. The two keys with known readers are stored in the type their readers use whatever
     * form the server sends (a mismatched type would make the reader throw ClassCastException).
     */
    private static void saveDeviceFunction(JSONObject data) {
        Iterator<String> keys = data.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = data.opt(key);
            // JSON null values and empty keys are skipped, so they never overwrite a stored value.
            if (TextUtils.isEmpty(key) || value == null || value == JSONObject.NULL) {
                continue;
            }
            if (IS_SUPPORT_PLAY_SPEED.equals(key)) {
                // optInt accepts numbers and numeric strings, truncating: 1, "1" and 1.9 all store
                // 1. Text such as "yes" gives the sentinel, and nothing is stored.
                int support = data.optInt(key, Integer.MIN_VALUE);
                if (support != Integer.MIN_VALUE) {
                    CommonSharedPreferences.setIntForKey(null, key, support);
                    TVCommonLog.i(TAG, "save " + key + " = " + support);
                }
            } else if (IS_SUPPORT_HDCP.equals(key)) {
                // A number is stored as its integer text (1 or 1.0 gives "1"); anything else, a
                // boolean included, is stored as its toString().
                String hdcp = (value instanceof Number) ? "" + ((Number) value).intValue() : value.toString();
                CommonSharedPreferences.setStringForKey(null, key, hdcp);
                TVCommonLog.i(TAG, "save " + key + " = " + hdcp);
            } else if (value instanceof Number) {
                // Other numbers are truncated to int, so 2.7 is stored as 2.
                CommonSharedPreferences.setIntForKey(null, key, ((Number) value).intValue());
                TVCommonLog.i(TAG, "save " + key + " = " + value);
            } else if (value instanceof String) {
                CommonSharedPreferences.setStringForKey(null, key, (String) value);
                TVCommonLog.i(TAG, "save " + key + " = " + value);
            } else {
                // Booleans, arrays and objects end up here and are not stored.
                TVCommonLog.i(TAG, "skip " + key + ", unsupported type");
            }
        }
    }
}
