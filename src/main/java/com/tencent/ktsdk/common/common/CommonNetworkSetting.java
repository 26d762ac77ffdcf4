/*
 * Holds two independent proxy pairs, which the host sets one field at a time, and turns them into
 * OkHttp builders on request.
 */
package com.tencent.ktsdk.common.common;

import android.text.TextUtils;

import com.ktcp.tencent.okhttp3.OkHttpClient;

import java.net.InetSocketAddress;
import java.net.Proxy;

/**
 * The proxies the host gives, for http and for https, and the client builders that use them.
 */
public class CommonNetworkSetting {
    /**
     * Volatile, so a value set on one thread is seen by request threads.
     */
    private static volatile String proxyIp = "";
    private static volatile int proxyPort = 0;
    private static volatile String proxyIpHttps = "";
    private static volatile int proxyPortHttps = 0;

    public static void setProxyIp(String ip) {
        proxyIp = ip;
    }

    public static void setProxyPort(int port) {
        proxyPort = port;
    }

    public static void setProxyIpHttps(String ip) {
        proxyIpHttps = ip;
    }

    public static void setProxyPortHttps(int port) {
        proxyPortHttps = port;
    }

    /**
     * True when an http proxy is set.
     */
    public static boolean isProxyMode() {
        // Looks at the http pair only, so an https-only proxy reports false.
        return !TextUtils.isEmpty(proxyIp) && proxyPort > 0;
    }

    /**
     * A fresh builder on every call, with the proxy of the https pair or of the http pair.
     */
    public static OkHttpClient.Builder getOkHttpClientBuilder(boolean isHttps) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        String ip = isHttps ? proxyIpHttps : proxyIp;
        int port = isHttps ? proxyPortHttps : proxyPort;
        // Both parts are needed: a set ip with port 0, or port 8080 with an empty ip, adds no
        // proxy.
        if (!TextUtils.isEmpty(ip) && port > 0) {
            builder.proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(ip, port)));
        }
        return builder;
    }
}
