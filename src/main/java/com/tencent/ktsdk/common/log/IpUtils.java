/*
 * Stores the client ip from the server's system-info answer in CommonSharedPreferences under
 * KEY_CLIENT_IP and logs each save. Empty values are dropped.
 */
package com.tencent.ktsdk.common.log;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.ktsdk.common.common.CommonSharedPreferences;

/**
 * Keeps the client (public) ip the server reported in its system-info answer
 * (ServerTimeHelper, data.client_ip).
 */
public class IpUtils {
    private static final String TAG = "IpUtils";
    /** CommonSharedPreferences key holding the last ip the server reported. */
    public static final String KEY_CLIENT_IP = "client_ip";

    /**
     * Stores ip under {@link #KEY_CLIENT_IP}; an empty ip is ignored and leaves the previous value.
     * A null context stores into the SDK's own preferences.
     */
    public static void saveIp(Context context, String ip) {
        if (TextUtils.isEmpty(ip)) {
            TVCommonLog.i(TAG, "saveIp, empty ip ignored");
            return;
        }
        // Each save overwrites the earlier value, so only the latest reported ip is kept.
        CommonSharedPreferences.setStringForKey(context, KEY_CLIENT_IP, ip);
        TVCommonLog.i(TAG, "saveIp, ip: " + ip);
    }
}
