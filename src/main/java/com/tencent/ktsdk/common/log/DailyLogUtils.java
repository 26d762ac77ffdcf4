/*
 * Resolves the two log directories, filesDir/<LOG_ROOT_DIR>/daily and
 * filesDir/<LOG_ROOT_DIR>/crash, through one shared helper. The paths are only computed, never
 * created here, so writers such as TVCommonLog.initLog and ExceptionHandler create them
 * themselves.
 */
package com.tencent.ktsdk.common.log;

import android.content.Context;

import com.tencent.ktsdk.main.UniSDKShell;

import java.io.File;

/**
 * Where the SDK keeps its day log files and its crash files: two directories under the app's
 * private files directory. Both work before the log is initialised and with a null context (the
 * SDK context is used then); "" means no context is known yet.
 */
public class DailyLogUtils {
    /**
     * Package-private and shared with AppFilePaths, so the files-side and cache-side log trees use
     * the same root name.
     */
    static final String LOG_ROOT_DIR = "unisdk_log";
    private static final String DAILY_DIR = "daily";
    private static final String CRASH_DIR = "crash";

    /**
     * The directory that holds the day log files written by TVCommonLog.
     */
    public static String getDailyLogPath(Context context) {
        return getLogSubDir(context, DAILY_DIR);
    }

    /**
     * The directory where ExceptionHandler writes one file per uncaught exception.
     */
    public static String getCrashLogPath(Context context) {
        return getLogSubDir(context, CRASH_DIR);
    }

    private static String getLogSubDir(Context context, String name) {
        Context ctx = context != null ? context : UniSDKShell.getContext();
        // Gives "" instead of throwing when neither the argument nor UniSDKShell has a context.
        if (ctx == null || ctx.getFilesDir() == null) {
            return "";
        }
        return new File(new File(ctx.getFilesDir(), LOG_ROOT_DIR), name).getAbsolutePath();
    }
}
