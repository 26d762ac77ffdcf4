/*
 * Stand-in for the crash reporting SDK: a plain stand-in that keeps the settings it is given and
 * sends nothing.
 */
package com.tencent.bugly.ktsdk.crashreport;

import android.content.Context;

public class CrashReport {
    private static volatile String sProxyHost = "";
    private static volatile int sProxyPort = 0;
    private static volatile String sAppVersion = "";
    private static volatile String sServerUrl = "";
    private static volatile String sAppId = "";
    private static volatile boolean sInited = false;

    public static void setHttpProxy(String host, int port) {
        sProxyHost = host;
        sProxyPort = port;
    }

    public static void setAppVersion(Context context, String version) {
        sAppVersion = version;
    }

    public static void setSdkExtraData(Context context, String appId, String version) {
        sAppId = appId;
    }

    public static void setServerUrl(String url) {
        sServerUrl = url;
    }

    public static void initCrashReport(Context context, String appId, boolean debug) {
        sAppId = appId;
        sInited = true;
    }

    public static String getProxyHost() {
        return sProxyHost;
    }

    public static String getServerUrl() {
        return sServerUrl;
    }

    public static boolean isInited() {
        return sInited;
    }
}
