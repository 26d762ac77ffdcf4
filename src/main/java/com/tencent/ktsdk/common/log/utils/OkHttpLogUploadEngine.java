/*
 * Uploads a log file to a server as a multipart HTTP POST and reports whether the server accepted
 * it. The constructor builds one OkHttpClient, with fixed timeouts, TLS settings and an optional
 * app DNS resolver, and each doUpload call reuses it. doUpload sends the file as a gzip-typed form
 * part, then passes the response text to isUploadSuccess, which decides acceptance from a JSON ret
 * code. Network exceptions and rejecting replies raised inside the request are logged and become a
 * false return instead of propagating.
 */
package com.tencent.ktsdk.common.log.utils;

import android.content.Context;
import android.text.TextUtils;

import com.ktcp.tencent.okhttp3.MediaType;
import com.ktcp.tencent.okhttp3.MultipartBody;
import com.ktcp.tencent.okhttp3.OkHttpClient;
import com.ktcp.tencent.okhttp3.Request;
import com.ktcp.tencent.okhttp3.RequestBody;
import com.ktcp.tencent.okhttp3.Response;
import com.ktcp.tencent.volley.toolbox.HurlStackSslSocketFactory;
import com.tencent.ktsdk.common.common.CommonNetworkSetting;
import com.tencent.ktsdk.common.log.TVCommonLog;
import com.tencent.ktsdk.common.log.utils.log.LogUploadEngine;
import com.tencent.qqlivetv.AppHttpDns;
import com.tencent.qqlivetv.DnsResolverRegistry;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class OkHttpLogUploadEngine implements LogUploadEngine {
    /**
     * Content type declared for the file part only; the request body streams the file's bytes
     * unchanged, so the caller must supply content that matches it.
     */
    public static final MediaType MEDIA_TYPE_GZIP = MediaType.parse("application/gzip; charset=utf-8");
    private static String TAG = "OkHttpLogUploadEngine";
    private final OkHttpClient httpClient;
    private final Context context;

    public OkHttpLogUploadEngine(Context context, int socketTimeout) {
        // Starts from the builder supplied by CommonNetworkSetting, then overrides TLS, hostname
        // checking and timeouts before building the single client kept in httpClient.
        OkHttpClient.Builder builder = CommonNetworkSetting.getOkHttpClientBuilder(false);
        builder.sslSocketFactory(HurlStackSslSocketFactory.getSslSocketFactory());
        // Delegates to the platform's default HTTPS hostname verifier, so host matching on
        // certificates follows the same rules as HttpsURLConnection.
        builder.hostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession sslSession) {
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, sslSession);
            }
        });
        builder.connectTimeout(12000, TimeUnit.MILLISECONDS);
        builder.readTimeout(12000, TimeUnit.MILLISECONDS);
        // The 100 s write limit, against 12 s for connect and read, bounds the time spent
        // streaming the file body, which is the longest phase of a large upload.
        builder.writeTimeout(100000, TimeUnit.MILLISECONDS);
        // AppHttpDns is installed only when a resolver has been registered; otherwise the
        // builder's existing DNS setting stays in force.
        if (DnsResolverRegistry.get() != null) {
            builder.dns(new AppHttpDns(DnsResolverRegistry.get()));
        }
        httpClient = builder.build();
        this.context = context;
    }

    @Override
    public boolean doUpload(File file, String serverAddress) {
        TVCommonLog.i(TAG, "OkHttpLogUploadEngine doUpload.url:" + serverAddress);
        boolean ret = false;
        // A missing file returns false at once, with no network call.
        if (file == null || !file.exists()) {
            TVCommonLog.e(TAG, "doUpload file is empty!");
            return ret;
        }
        TVCommonLog.i(TAG, "doUpload.file:" + file.getName());
        // The file goes up as a single form field named source, with the file's own name as its
        // filename.
        RequestBody fileRequestBody = RequestBody.create(MEDIA_TYPE_GZIP, file);
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("source", file.getName(), fileRequestBody)
                .build();
        Request request = new Request.Builder()
                .url(serverAddress)
                .post(body)
                .build();
        Response response = null;
        try {
            // execute() blocks the calling thread until the reply arrives or a timeout fires, so
            // this must not run on Android's main thread.
            response = httpClient.newCall(request).execute();
            if (response != null) {
                // The body is read before the status check so the server text is logged on
                // failures too; string() consumes the body, so it can be read only once.
                String result = response.body().string();
                TVCommonLog.i(TAG, "doUpload, result:" + result);
                // Needs both a 2xx status and ret 0 in the body; a 200 reply whose ret is 5 still
                // counts as a failure.
                if (response.isSuccessful() && isUploadSuccess(result)) {
                    ret = true;
                    TVCommonLog.i(TAG, "doUpload,SUCCESS");
                } else {
                    TVCommonLog.e(TAG, "doUpload,FAIL!");
                }
            }
        } catch (FileNotFoundException e) {
            TVCommonLog.e(TAG, "FileNotFoundException: " + e);
        } catch (SocketTimeoutException e) {
            TVCommonLog.e(TAG, "SocketTimeoutException: " + e);
        } catch (ClientProtocolException e) {
            TVCommonLog.e(TAG, "ClientProtocolException: " + e);
        } catch (Exception e) {
            TVCommonLog.e(TAG, "IOException: " + e);
        } finally {
            // Closing in finally releases the connection even when reading or parsing the reply
            // threw.
            if (response != null) {
                response.close();
            }
        }
        return ret;
    }

    /**
     * Trace: {"result":{"ret":0}} gives true; {"result":{"ret":3}}, a result with no ret (default
     * -1), an empty string or non-JSON text all give false.
     */
    private boolean isUploadSuccess(String response) {
        if (!TextUtils.isEmpty(response)) {
            try {
                JSONObject responseObj = new JSONObject(response);
                JSONObject result = responseObj.optJSONObject("result");
                int ret = result.optInt("ret", -1);
                if (ret == 0) {
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }
}
