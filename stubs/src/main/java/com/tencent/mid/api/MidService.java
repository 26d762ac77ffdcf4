/*
 * Stand-in for the device-id (mid) SDK: a plain stand-in that keeps the proxy it is given.
 */
package com.tencent.mid.api;

import android.content.Context;

public class MidService {
    private static volatile String sProxyHost = "";
    private static volatile int sProxyPort = 0;

    public static void setCustomerPoxy(Context context, String host, int port) {
        sProxyHost = host;
        sProxyPort = port;
    }

    public static String getProxyHost() {
        return sProxyHost;
    }
}
