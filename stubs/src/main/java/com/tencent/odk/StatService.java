/*
 * Stand-in for the closed analytics SDK's event API (com.tencent.odk.StatService).
 * Each event is written to the log (tag "StatService") with its id and properties; nothing is
 * sent. Values of secret properties (access_token, vusession) are logged only as "set"/"empty".
 */
package com.tencent.odk;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;
import java.util.Properties;
import java.util.TreeMap;

public class StatService {
    private static final String TAG = "StatService";

    public static void trackCustomEvent(Context context, String eventId, String... args) {
        Log.i(TAG, "event id=" + eventId + " args=" + Arrays.toString(args) + notSent());
    }

    public static void trackCustomKVEvent(Context context, String eventId, Properties properties) {
        Log.i(TAG, "kv id=" + eventId + " props=" + describe(properties) + notSent());
    }

    public static void trackCustomBeginKVEvent(Context context, String eventId, Properties properties) {
        Log.i(TAG, "begin id=" + eventId + " props=" + describe(properties) + notSent());
    }

    public static void trackCustomEndKVEvent(Context context, String eventId, Properties properties) {
        Log.i(TAG, "end id=" + eventId + " props=" + describe(properties) + notSent());
    }

    private static String notSent() {
        return " (not sent, host " + StatConfig.getOdkHost() + ")";
    }

    /** Properties sorted by name, secrets masked. */
    private static String describe(Properties properties) {
        TreeMap<String, String> sorted = new TreeMap<>();
        if (properties != null) {
            for (String name : properties.stringPropertyNames()) {
                String value = properties.getProperty(name);
                if ("access_token".equals(name) || "vusession".equals(name)) {
                    value = (value == null || value.isEmpty()) ? "empty" : "set";
                }
                sorted.put(name, value);
            }
        }
        return sorted.toString();
    }
}
