/*
 * Sends blocking HTTP GET and POST requests through OkHttp and returns either the response body
 * text or the status code. Each request method builds a request with an accept header and an
 * optional cookie, then asks getCommonHttpClient for the client that matches the URL scheme. The
 * two clients are built lazily once and then shared by every call. Failures never reach the caller
 * as exceptions: they are logged and become an empty string or -1. Every response is closed in a
 * finally block.
 */
package com.tencent.ktsdk.common.common;

import android.text.TextUtils;

import com.ktcp.tencent.okhttp3.MediaType;
import com.ktcp.tencent.okhttp3.OkHttpClient;
import com.ktcp.tencent.okhttp3.Request;
import com.ktcp.tencent.okhttp3.RequestBody;
import com.ktcp.tencent.okhttp3.Response;
import com.ktcp.tencent.volley.toolbox.HurlStackSslSocketFactory;
import com.tencent.ktsdk.common.log.TVCommonLog;

public class CommonURLConnReq {
    private static final String logTag = CommonURLConnReq.class.getSimpleName();
    /**
     * Each client is built on the first request for its scheme and then reused; once set it is
     * never rebuilt.
     */
    private static OkHttpClient httpsHttpClient;
    private static OkHttpClient plainHttpClient;

    /**
     * Returns the cached client for the scheme, building it from CommonNetworkSetting's builder on
     * first use; the null check is what keeps one instance per scheme.
     */
    public static OkHttpClient getCommonHttpClient(boolean isHttps) {
        OkHttpClient retHttpClient;
        if (isHttps) {
            if (null == httpsHttpClient) {
                OkHttpClient.Builder builder = CommonNetworkSetting.getOkHttpClientBuilder(isHttps);
                try {
                    builder.sslSocketFactory(HurlStackSslSocketFactory.getSslSocketFactory());
                } catch (AssertionError error) {
                    TVCommonLog.e(logTag, "### getCommonHttpClient ssl error return to http");
                    CommonURLMng.forceHttp();
                }
                httpsHttpClient = builder.build();
            }
            retHttpClient = httpsHttpClient;
        } else {
            if (null == plainHttpClient) {
                plainHttpClient = CommonNetworkSetting.getOkHttpClientBuilder(isHttps).build();
            }
            retHttpClient = plainHttpClient;
        }

        return retHttpClient;
    }

    /**
     * GET that returns the body only for a 2xx response; a non-2xx status, a bad URL or an I/O
     * failure all yield an empty string, which looks the same as an empty body.
     */
    public static String connectUrl(String url, String cookie) {
        Response response = null;
        String strRet = "";
        try {
            Request.Builder builder = new Request.Builder()
                    .url(url)
                    .addHeader("accept", "*/*")
                    .get();
            // The cookie header is added only when the cookie is non-null and non-empty.
            if (!TextUtils.isEmpty(cookie)) {
                builder.addHeader("cookie", cookie);
            }
            Request request = builder.build();
            OkHttpClient okHttpClient = getCommonHttpClient(request.isHttps());

            response = okHttpClient.newCall(request).execute();
            if (response.isSuccessful()) {
                strRet = response.body().string();
            } else {
                TVCommonLog.e(logTag, "response fail.");
            }
        } catch (Exception e) {
            TVCommonLog.e(logTag, "Exception: " + e.getMessage());
        } finally {
            // response is still null when execute throws, hence the check; closing releases the
            // connection even if the body was never read.
            if (null != response) {
                response.close();
            }
        }
        return strRet;
    }

    /**
     * Same GET as connectUrl, but returns the status code for any response, 4xx and 5xx included;
     * -1 means no response arrived.
     */
    public static int connectUrlRet(String url, String cookie) {
        Response response = null;
        int retCode = -1;
        try {
            Request.Builder builder = new Request.Builder()
                    .url(url)
                    .addHeader("accept", "*/*")
                    .get();
            if (!TextUtils.isEmpty(cookie)) {
                builder.addHeader("cookie", cookie);
            }
            Request request = builder.build();
            OkHttpClient okHttpClient = getCommonHttpClient(request.isHttps());

            response = okHttpClient.newCall(request).execute();
            retCode = response.code();
        } catch (Exception e) {
            TVCommonLog.e(logTag, "Exception: " + e.getMessage());
        } finally {
            if (null != response) {
                response.close();
            }
        }
        return retCode;
    }

    /**
     * isJson picks application/json, otherwise form encoding; params is sent as the body
     * unchanged, so it must already match that type.
     */
    public static String connectUrlPost(String url, String cookie, String params, boolean isJson) {
        Response response = null;
        String strRet = "";
        try {
            MediaType mediaType = MediaType.parse(isJson ? "application/json" :
                    "application/x-www-form-urlencoded");
            RequestBody body = RequestBody.create(mediaType, params);
            Request.Builder builder = new Request.Builder()
                    .url(url)
                    .addHeader("accept", "*/*")
                    .post(body);
            if (!TextUtils.isEmpty(cookie)) {
                builder.addHeader("cookie", cookie);
            }
            Request request = builder.build();
            OkHttpClient okHttpClient = getCommonHttpClient(request.isHttps());

            response = okHttpClient.newCall(request).execute();
            if (response.isSuccessful()) {
                strRet = response.body().string();
            } else {
                TVCommonLog.e(logTag, "response fail.");
            }
        } catch (Exception e) {
            TVCommonLog.e(logTag, "Exception: " + e.getMessage());
        } finally {
            if (null != response) {
                response.close();
            }
        }
        return strRet;
    }

    /**
     * Form-encoded POST that reports only the status code, or -1 when the call threw before a
     * response.
     */
    public static int connectUrlPostFormRet(String url, String cookie, String params) {
        Response response = null;
        int retCode = -1;
        try {
            MediaType mediaType = MediaType.parse("application/x-www-form-urlencoded");
            RequestBody body = RequestBody.create(mediaType, params);
            Request.Builder builder = new Request.Builder()
                    .url(url)
                    .addHeader("accept", "*/*")
                    .post(body);
            if (!TextUtils.isEmpty(cookie)) {
                builder.addHeader("cookie", cookie);
            }
            Request request = builder.build();
            OkHttpClient okHttpClient = getCommonHttpClient(request.isHttps());

            response = okHttpClient.newCall(request).execute();
            retCode = response.code();
        } catch (Exception e) {
            TVCommonLog.e(logTag, "Exception: " + e.getMessage());
        } finally {
            if (null != response) {
                response.close();
            }
        }
        return retCode;
    }
}
