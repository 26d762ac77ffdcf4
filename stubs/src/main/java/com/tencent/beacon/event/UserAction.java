/*
 * Stand-in for the Beacon analytics SDK's UserAction (closed SDK, com.tencent.beacon), which
 * issues the device's QIMEI. Plain stand-in: it keeps the settings it is given, and
 * initUserAction issues the QIMEI once (random, kept in this stand-in's own SharedPreferences so
 * it survives restarts), then calls onInitEnd and onStrategyQuerySuccess. Nothing is uploaded.
 */
package com.tencent.beacon.event;

import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.beacon.upload.InitHandleListener;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class UserAction {
    private static final String SP_NAME = "beacon_standin";
    private static final String SP_KEY_QIMEI = "qimei";

    private static volatile String sQimei = "";
    private static volatile String sAppKey = "";
    private static volatile String sUserId = "";
    private static volatile String sPolicyHost = "";
    private static volatile String sLogHost = "";
    private static volatile Map<String, String> sAdditionalInfo = new HashMap<>();

    public static void setLogAble(boolean logAble, boolean detail) {
    }

    public static void setAppkey(String appKey) {
        sAppKey = appKey == null ? "" : appKey;
    }

    public static void setReportDomain(String policyHost, String logHost) {
        sPolicyHost = policyHost == null ? "" : policyHost;
        sLogHost = logHost == null ? "" : logHost;
    }

    public static void setUserID(String userId) {
        sUserId = userId == null ? "" : userId;
    }

    public static String getUserID() {
        return sUserId;
    }

    public static void setAdditionalInfo(Map<String, String> info) {
        sAdditionalInfo = info == null ? new HashMap<String, String>() : new HashMap<>(info);
    }

    /**
     * Issues the QIMEI (once per device: a kept one is reused), then reports init end and a
     * successful strategy query on the calling thread.
     */
    public static boolean initUserAction(Context context, boolean enable, long delay, InitHandleListener listener) {
        synchronized (UserAction.class) {
            if (sQimei.isEmpty() && context != null) {
                SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
                String qimei = sp.getString(SP_KEY_QIMEI, "");
                if (qimei.isEmpty()) {
                    qimei = newQimei();
                    sp.edit().putString(SP_KEY_QIMEI, qimei).commit();
                }
                sQimei = qimei;
            }
        }
        if (listener != null) {
            listener.onInitEnd();
            listener.onStrategyQuerySuccess();
        }
        return true;
    }

    /**
     * The QIMEI, "" before initUserAction; never throws.
     */
    public static String getQIMEI() {
        return sQimei;
    }

    private static String newQimei() {
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
