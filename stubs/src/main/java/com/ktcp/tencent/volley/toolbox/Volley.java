/*
 * Stand-in for the vendor's Volley fork: the SDK only gives it the global http proxy, which it
 * keeps here.
 */
package com.ktcp.tencent.volley.toolbox;

public class Volley {
    private static volatile String sHost = "";
    private static volatile int sPort = 0;

    public static void setHost(String host) {
        sHost = host;
    }

    public static void setPort(int port) {
        sPort = port;
    }

    public static String getHost() {
        return sHost;
    }

    public static int getPort() {
        return sPort;
    }
}
