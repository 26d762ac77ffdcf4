/*
 * Rebuilds the cookie on every call from AccountDBHelper's getters, so it follows the latest save
 * or delete. Every pair goes through append(), which adds the separator and drops empty keys or
 * values.
 */
package com.tencent.ktsdk.common.common;

import android.text.TextUtils;

import com.tencent.ktsdk.common.localconfig.AllLocalConfigMng;
import com.tencent.ktsdk.common.log.TVCommonLog;
import com.tencent.ktsdk.main.UniSDKShell;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * The login cookie that the login-gated requests (vip_info, the pay queries, loginstate,
 * authrefresh) send as their raw "cookie" header. It is never logged.
 */
public class CommonCookie {
    private static final String TAG = "CommonCookie";

    /**
     * The held account's cookie in the "k=v;k=v" form the player cookies use: vuserid, vusession,
     * main_login (the account's, else its kt_login), openid, appid (the wx app id for a wx login,
     * else the SDK's app id) and access_token, each only when non-empty; then the fetched
     * "extend_cookie" config, a JSON object whose entries are appended as further k=v pairs.
     * "" when no account is held.
     */
    public static String getCommonCookie() {
        AccountDBHelper account = AccountDBHelper.getInstance();
        String ktLogin = account.getKtLogin();
        // No login type means no cookie, even if tokens are stored.
        if (TextUtils.isEmpty(ktLogin)) {
            return "";
        }
        String mainLogin = account.getMainLogin();
        // Matched ignoring case, so "WX" also takes the wx app id.
        String appId = "wx".equalsIgnoreCase(ktLogin) ? CommonShellAPI.getWXAppid() : UniSDKShell.getAppid();
        StringBuilder cookie = new StringBuilder();
        append(cookie, "vuserid", account.getVuserId());
        append(cookie, "vusession", account.getVuSession());
        append(cookie, "main_login", TextUtils.isEmpty(mainLogin) ? ktLogin : mainLogin);
        append(cookie, "openid", account.getOpenId());
        append(cookie, "appid", appId);
        append(cookie, "access_token", account.getAccessToken());
        // Config pairs come last, so a key already present, such as openid, appears twice.
        appendExtendCookie(cookie);
        return cookie.toString();
    }

    private static void appendExtendCookie(StringBuilder cookie) {
        String extend = AllLocalConfigMng.getCommonCfg(AllLocalConfigMng.EXTEND_COOKIE, "");
        if (TextUtils.isEmpty(extend)) {
            return;
        }
        try {
            // Parsing happens before anything is appended, so a malformed config adds nothing and
            // the account pairs stay.
            JSONObject object = new JSONObject(extend);
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // optString gives the text form of numbers and booleans.
                append(cookie, key, object.optString(key));
            }
        } catch (Exception e) {
            TVCommonLog.e(TAG, "### extend_cookie is not a JSON object, left out");
        }
    }

    private static void append(StringBuilder cookie, String key, String value) {
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            return;
        }
        // Example: "" plus ("a","1") gives "a=1", then ("b","2") gives "a=1;b=2", and ("c","")
        // leaves it unchanged; keys and values are not escaped.
        if (cookie.length() > 0) {
            cookie.append(';');
        }
        cookie.append(key).append('=').append(value);
    }
}
