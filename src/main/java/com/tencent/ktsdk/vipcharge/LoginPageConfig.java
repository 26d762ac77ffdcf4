/*
 * Supplies the login page path in two forms: a fixed default, and a custom path read from the
 * stored vip_pay_config JSON. getCustomLoginPath reads the config through AllLocalConfigMng and
 * parses it. It rejects anything that is not an absolute path and fixes the ending so a query
 * parameter can follow directly. Both methods are static and keep no state.
 */
package com.tencent.ktsdk.vipcharge;

import android.text.TextUtils;

import com.tencent.ktsdk.common.localconfig.AllLocalConfigMng;
import com.tencent.ktsdk.common.log.TVCommonLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Paths of the login page, appended by LoginActivity to {@code <prefix><license domain>}.
 */
public class LoginPageConfig {
    private static final String TAG = "LoginPageConfig";

    /** Field of the fetched {@code vip_pay_config} JSON that holds a custom login page path. */
    public static final String CONFIG_FIELD_LOGIN_PATH = "login_path";

    private static final String DEFAULT_LOGIN_PATH = "/i-tvbin/tpl?proj=ktsdk&page=login";

    /** The default login page path; it carries a query string, so callers append "&key=value". */
    public static String getLoginPath() {
        return DEFAULT_LOGIN_PATH;
    }

    /**
     * The login path set in the fetched {@code vip_pay_config} config ({"login_path":"/..."}), or
     * "" when none is set or the config is not JSON. A path must start with "/"; a returned path
     * always ends in "?" or "&", because LoginActivity appends "Q-UA=" to it directly.
     */
    public static String getCustomLoginPath() {
        String config = AllLocalConfigMng.getCommonCfg(AllLocalConfigMng.VIP_PAY_URL_CONFIG_KEY, "");
        if (TextUtils.isEmpty(config)) {
            return "";
        }
        String path;
        try {
            // optString gives "" when the field is missing, and trim turns a whitespace-only value
            // into "", so both cases end at the empty check below.
            path = new JSONObject(config).optString(CONFIG_FIELD_LOGIN_PATH, "").trim();
        } catch (JSONException e) {
            TVCommonLog.e(TAG, "### getCustomLoginPath config not json: " + e.getMessage());
            return "";
        }
        if (TextUtils.isEmpty(path)) {
            return "";
        }
        if (!path.startsWith("/")) {
            TVCommonLog.e(TAG, "### getCustomLoginPath ignored, not a path: " + path);
            return "";
        }
        // Examples: "/a/b" becomes "/a/b?", "/a?x=1" becomes "/a?x=1&", and "/a?" or "/a?x=1&"
        // come back unchanged.
        if (!path.endsWith("?") && !path.endsWith("&")) {
            path += path.indexOf('?') >= 0 ? "&" : "?";
        }
        return path;
    }
}
