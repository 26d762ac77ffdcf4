/*
 * Stores the application context and a copy of the host's string settings in static fields, and
 * each getter derives its typed value from them on every call. init must run first. It fills the
 * fields, chooses the server environment from "server_env" and only then starts the init chain.
 * Before init, the getters read an empty map and return their defaults.
 */
package com.tencent.ktsdk.main;

import android.content.Context;

import com.tencent.ktsdk.common.init.InitChainHandler;

import java.util.Map;

/**
 * The shell's settings and context, kept statically for every part of the SDK. The host fills
 * them with {@link #init(Context, Map)} before it uses any other API. Getters never return null.
 */
public class UniSDKShell {

    /**
     * Server environment: test hosts take the prefix "1.", prerelease "2.", release none.
     */
    public enum SERVER_ENV {
        SERVER_ENV_RELEASE,
        SERVER_ENV_TEST,
        SERVER_ENV_PRERELEASE
    }

    /**
     * Public and written by init. It stays at release when init never runs or when "server_env" is
     * missing or not recognised.
     */
    public static SERVER_ENV mSverEnv = SERVER_ENV.SERVER_ENV_RELEASE;

    private static Context sContext;
    /**
     * An empty map, not null, so getString works even before init.
     */
    private static Map<String, String> sParams = java.util.Collections.emptyMap();

    /**
     * Keeps the application context and the host's values (keys named after the getters: pt, pr,
     * channel, license, appid, appkey, wx_appid, license_user_id, proxy_ip, proxy_port,
     * proxy_ip_https, proxy_port_https, debug, log_close, disable_httpdns, test_get_vinfo,
     * external_cdn_mode, server_env), then runs the start-up chain.
     */
    public static void init(Context context, Map<String, String> params) {
        // The application context outlives any activity passed in. The given context is the
        // fallback when it is null.
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Copied, so later changes to the host's map do not reach the SDK. A null map leaves every
        // getter at its default.
        sParams = params != null ? new java.util.HashMap<>(params) : java.util.Collections.<String, String>emptyMap();
        String env = getString("server_env", "");
        // The match ignores case: "TEST" gives the test environment and "Prerelease" gives
        // prerelease. Any other value, such as "prod" or "", gives release.
        mSverEnv = "test".equalsIgnoreCase(env) ? SERVER_ENV.SERVER_ENV_TEST
                : "prerelease".equalsIgnoreCase(env) ? SERVER_ENV.SERVER_ENV_PRERELEASE
                : SERVER_ENV.SERVER_ENV_RELEASE;
        // Runs last, so the context, the settings and the environment are already set when the
        // chain starts.
        InitChainHandler.init();
    }

    private static String getString(String key, String def) {
        String value = sParams.get(key);
        return value != null ? value : def;
    }

    private static int getInt(String key) {
        try {
            // A missing key parses as "0". Surrounding spaces are trimmed, so " 8080 " gives 8080.
            return Integer.parseInt(getString(key, "0").trim());
        } catch (NumberFormatException e) {
            // Text that is not a whole number, such as "abc" or "80.5", also yields 0.
            return 0;
        }
    }

    private static boolean getBool(String key) {
        String value = getString(key, "");
        // Only "1", or "true" in any case, counts as true. "yes", "0" and a missing key are all
        // false.
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }

    public static Context getContext() {
        return sContext;
    }

    public static String getPT() {
        return getString("pt", "");
    }

    public static String getPR() {
        // The only string setting whose default is not empty.
        return getString("pr", "VIDEO");
    }

    public static String getChannel() {
        return getString("channel", "");
    }

    public static String getLicense() {
        return getString("license", "");
    }

    public static String getAppid() {
        return getString("appid", "");
    }

    public static String getAppkey() {
        return getString("appkey", "");
    }

    public static String getWxAppId() {
        return getString("wx_appid", "");
    }

    public static String getLicenseUserId() {
        return getString("license_user_id", "");
    }

    public static String getProxyIp() {
        return getString("proxy_ip", "");
    }

    public static int getProxyPort() {
        return getInt("proxy_port");
    }

    public static String getProxyIpHttps() {
        return getString("proxy_ip_https", "");
    }

    public static int getProxyPortHttps() {
        return getInt("proxy_port_https");
    }

    public static boolean isDebug() {
        return getBool("debug");
    }

    public static boolean isLogClose() {
        return getBool("log_close");
    }

    public static boolean isDisableHttpDns() {
        return getBool("disable_httpdns");
    }

    public static boolean isTestGetVinfo() {
        return getBool("test_get_vinfo");
    }

    public static int getExternalCdnMode() {
        return getInt("external_cdn_mode");
    }
}
