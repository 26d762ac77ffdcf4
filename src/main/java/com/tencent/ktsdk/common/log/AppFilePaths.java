/*
 * Builds the log system's cache directory path, cacheDir/<LOG_ROOT_DIR>/process_log, with an
 * optional sub-directory. A null context falls back to the SDK context. The path is only computed,
 * never created here.
 */
package com.tencent.ktsdk.common.log;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.ktsdk.main.UniSDKShell;

import java.io.File;

/**
 * Cache paths of the log system.
 */
public class AppFilePaths {
    private static final String PROCESS_LOG_CACHE_DIR = "process_log";

    /**
     * The cache directory for log work of a process: LogUploadManager builds its upload packs
     * there. subDir (may be null) names a sub-directory under it. A null context means the SDK
     * context; "" when no context is known yet.
     */
    public static String getProcessLogCachePath(String subDir, Context context) {
        Context ctx = context != null ? context : UniSDKShell.getContext();
        // The context and its cache directory are both checked, so callers get "" instead of a
        // path built on null, and they test for it with isEmpty.
        if (ctx == null || ctx.getCacheDir() == null) {
            return "";
        }
        File dir = new File(new File(ctx.getCacheDir(), DailyLogUtils.LOG_ROOT_DIR),
                PROCESS_LOG_CACHE_DIR);
        // An empty subDir is treated like null, so the base directory itself is returned.
        if (!TextUtils.isEmpty(subDir)) {
            dir = new File(dir, subDir);
        }
        return dir.getAbsolutePath();
    }
}
