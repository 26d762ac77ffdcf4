/*
 * Two stateless helpers: a connectivity check through ConnectivityManager, and a UTF-8 URL encoder
 * used for request parameters.
 */
package com.tencent.ktsdk.common.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.tencent.ktsdk.main.UniSDKShell;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class CommonUtils {

    /**
     * Cheap and without I/O, so it may run on the main thread.
     */
    public static boolean isNetworkConnect() {
        Context context = UniSDKShell.getContext();
        // Before the SDK has a context, the network counts as down.
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        // isAvailable reports that a network could be used, not that it is connected.
        return info != null && info.isAvailable();
    }

    /**
     * UTF-8 URL encoding of a request parameter; "" for null.
     */
    public static String urlEncode(String value) {
        if (value == null) {
            return "";
        }
        try {
            // Spaces become "+"; for example, "a b" gives "a+b".
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported by the platform, so this branch exists only to satisfy the
            // checked exception.
            return "";
        }
    }
}
