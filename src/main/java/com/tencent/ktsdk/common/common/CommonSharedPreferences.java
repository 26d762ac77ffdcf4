/*
 * Wraps SharedPreferences for three files: the SDK's own, read and written through typed getters
 * and setters, and two others whose objects are handed out raw for the caller to use.
 */
package com.tencent.ktsdk.common.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.ktsdk.main.UniSDKShell;

/**
 * The SDK's one preferences file. A null context means the SDK's own context, so a key written
 * with either is read back with either.
 */
public class CommonSharedPreferences {
    private static final String SP_NAME = "ktsdk_common_sp";
    /**
     * The files of the upgrade service and of the video apps, opened with their package contexts.
     */
    private static final String AUTO_UPGRADE_SP_NAME = "autoupgrade_sp";
    private static final String VIDEO_OPEN_SP_NAME = "video_open_sp";

    private static SharedPreferences getSP(Context context) {
        // The SDK context is used only when no context is given.
        Context ctx = context != null ? context : UniSDKShell.getContext();
        return ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static String getStringForKey(Context context, String key, String defaultValue) {
        return getSP(context).getString(key, defaultValue);
    }

    public static void setStringForKey(Context context, String key, String value) {
        // commit writes synchronously, so the value is on disk when the setter returns; the
        // calling thread blocks meanwhile, and the other setters behave the same.
        getSP(context).edit().putString(key, value).commit();
    }

    public static int getIntForKey(Context context, String key, int defaultValue) {
        return getSP(context).getInt(key, defaultValue);
    }

    public static void setIntForKey(Context context, String key, int value) {
        getSP(context).edit().putInt(key, value).commit();
    }

    public static boolean getBoolForKey(Context context, String key, boolean defaultValue) {
        return getSP(context).getBoolean(key, defaultValue);
    }

    public static void setBoolForKey(Context context, String key, boolean value) {
        getSP(context).edit().putBoolean(key, value).commit();
    }

    public static SharedPreferences getAutoUpgradeSP(Context foreignContext) {
        // No fallback here: the caller must pass the other package's context, since the file is
        // looked up in that context's data.
        return foreignContext.getSharedPreferences(AUTO_UPGRADE_SP_NAME, Context.MODE_PRIVATE);
    }

    public static SharedPreferences getVideoOpenSP(Context foreignContext) {
        return foreignContext.getSharedPreferences(VIDEO_OPEN_SP_NAME, Context.MODE_PRIVATE);
    }
}
