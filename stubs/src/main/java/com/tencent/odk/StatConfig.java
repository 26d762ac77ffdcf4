/*
 * Stand-in for the closed analytics SDK's configuration class (com.tencent.odk.StatConfig).
 * It only keeps the settings it is given: the http proxy (InitChainHandler) and the report hosts
 * (MtaReportInit.init). Nothing is sent anywhere.
 */
package com.tencent.odk;

import android.util.Log;

public class StatConfig {
    private static final String TAG = "StatConfig";

    private static String proxyHost = "";
    private static int proxyPort = 0;
    private static String odkHost = "";
    private static String btraceHost = "";
    private static String midRequestUrl = "";

    public static synchronized void setHttpProxy(String host, int port) {
        proxyHost = host == null ? "" : host;
        proxyPort = port;
        Log.i(TAG, "setHttpProxy " + proxyHost + ":" + proxyPort);
    }

    /** Host the stat events would go to. */
    public static synchronized void setOdkHost(String host) {
        odkHost = host == null ? "" : host;
        Log.i(TAG, "setOdkHost " + odkHost);
    }

    /** Host of the back-trace (kv collect) reports. */
    public static synchronized void setBtraceHost(String host) {
        btraceHost = host == null ? "" : host;
        Log.i(TAG, "setBtraceHost " + btraceHost);
    }

    /** host:port of the device-id (mid) service. */
    public static synchronized void setMidRequestUrl(String url) {
        midRequestUrl = url == null ? "" : url;
        Log.i(TAG, "setMidRequestUrl " + midRequestUrl);
    }

    static synchronized String getOdkHost() {
        return odkHost;
    }
}
