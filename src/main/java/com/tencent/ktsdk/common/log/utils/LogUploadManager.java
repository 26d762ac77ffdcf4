/*
 * On the caller's thread, doUploadLog only takes the one-shot listener and logs. The real work
 * runs on the common executor. It optionally flushes TVCommonLog and gathers the daily and crash
 * files. It gzips them into a uniquely named pack in the process log cache directory. It builds
 * the URL with guid, Q-UA, type, sub_type and extra parameters, then sends the pack through
 * OkHttpLogUploadEngine. The pack is deleted whether or not the send succeeds, and the listener
 * hears the result even when an exception ends the work.
 */
package com.tencent.ktsdk.common.log.utils;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.ktsdk.common.common.CommonShellAPI;
import com.tencent.ktsdk.common.common.CommonURLMng;
import com.tencent.ktsdk.common.common.CommonUtils;
import com.tencent.ktsdk.common.log.AppFilePaths;
import com.tencent.ktsdk.common.log.DailyLogUtils;
import com.tencent.ktsdk.common.log.TVCommonLog;
import com.tencent.ktsdk.common.log.utils.log.LogUploadEngine;
import com.tencent.ktsdk.main.TvTencentSdk;
import com.tencent.ktsdk.main.UniSDKShell;
import com.tencent.ktsdk.main.shellmodule.ThreadPoolMng;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPOutputStream;

/**
 * Uploads the SDK's log files. Each upload packs the day log files and the crash files into one
 * gzip file (each file preceded by a "===== name =====" line) and sends it through a
 * LogUploadEngine, on ThreadPoolMng's common executor.
 */
public class LogUploadManager {
    private static final String TAG = "LogUploadManager";
    /**
     * Passed to the OkHttpLogUploadEngine constructor, in milliseconds.
     */
    private static final int SOCKET_TIMEOUT_MS = 12000;
    /**
     * Volatile, so the double-checked lazy init in getInstance publishes a fully built instance.
     */
    private static volatile LogUploadManager instance = null;

    /**
     * Appended to the pack name, so two packs made in the same millisecond get different files.
     */
    private final AtomicInteger packCounter = new AtomicInteger();
    /**
     * Volatile because it is set from any thread and taken by doUploadLog on the calling thread.
     */
    private volatile TvTencentSdk.OnLogUploadListener tempListener = null;

    private LogUploadManager() {
    }

    public static LogUploadManager getInstance() {
        if (instance == null) {
            synchronized (LogUploadManager.class) {
                if (instance == null) {
                    instance = new LogUploadManager();
                }
            }
        }
        return instance;
    }

    /**
     * Sets (null clears) the one-shot listener: the next doUploadLog takes it and tells it the
     * result of that upload only.
     */
    public void setTempUploadListener(TvTencentSdk.OnLogUploadListener listener) {
        tempListener = listener;
    }

    /**
     * Starts an upload and returns at once. manual selects the manual upload URL (else the auto
     * one); type and subType go into the query as type and sub_type, and every partInfo entry
     * (may be null) as one more parameter. flushBuffer writes the lines still buffered in memory
     * to the log file first. The temp listener, if any, is taken now and told the result.
     */
    public void doUploadLog(final Context context, final boolean manual, final int type,
                            final int subType, final Map<String, String> partInfo,
                            final boolean flushBuffer) {
        // Taken before the task is queued, so a listener set after this call belongs to the next
        // upload, not this one.
        final TvTencentSdk.OnLogUploadListener listener = tempListener;
        tempListener = null;
        final Context ctx = context != null ? context : UniSDKShell.getContext();
        TVCommonLog.i(TAG, "doUploadLog, manual: " + manual + ", type: " + type + ", subType: "
                + subType + ", listener: " + (listener != null));
        ThreadPoolMng.getInstance().getCommonExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                boolean success = false;
                try {
                    success = upload(ctx, manual, type, subType, partInfo, flushBuffer);
                } catch (Throwable t) {
                    TVCommonLog.e(TAG, "doUploadLog failed: " + t);
                }
                TVCommonLog.i(TAG, "doUploadLog, type: " + type + ", success: " + success);
                if (listener != null) {
                    listener.onLogUploadResult(success);
                }
            }
        });
    }

    private boolean upload(Context ctx, boolean manual, int type, int subType,
                           Map<String, String> partInfo, boolean flushBuffer) throws IOException {
        if (flushBuffer) {
            TVCommonLog.flush();
        }
        List<File> logFiles = new ArrayList<>();
        addFiles(logFiles, DailyLogUtils.getDailyLogPath(ctx));
        addFiles(logFiles, DailyLogUtils.getCrashLogPath(ctx));
        if (logFiles.isEmpty()) {
            TVCommonLog.e(TAG, "upload, no log files");
            return false;
        }
        File pack = packLogs(ctx, logFiles);
        if (pack == null) {
            return false;
        }
        try {
            String url = buildUploadUrl(manual, type, subType, partInfo);
            LogUploadEngine engine = new OkHttpLogUploadEngine(ctx, SOCKET_TIMEOUT_MS);
            // Per the LogUploadEngine contract, doUpload returns false instead of throwing, so
            // failure arrives as a plain result here.
            return engine.doUpload(pack, url);
        } finally {
            // The pack is temporary and is deleted after every attempt, successful or not, so
            // packs do not pile up in the cache directory.
            pack.delete();
        }
    }

    private static void addFiles(List<File> out, String dirPath) {
        if (TextUtils.isEmpty(dirPath)) {
            return;
        }
        File[] files = new File(dirPath).listFiles();
        if (files == null) {
            return;
        }
        // The files are sorted by name so the pack lists them in a stable order; the isFile check
        // skips sub-directories.
        Arrays.sort(files, (a, b) -> a.getName().compareTo(b.getName()));
        for (File f : files) {
            if (f.isFile()) {
                out.add(f);
            }
        }
    }

    /**
     * Writes the files into one gzip file in the process log cache directory; null on failure.
     */
    private File packLogs(Context ctx, List<File> logFiles) {
        String cachePath = AppFilePaths.getProcessLogCachePath(null, ctx);
        if (TextUtils.isEmpty(cachePath)) {
            TVCommonLog.e(TAG, "packLogs, no cache dir");
            return null;
        }
        File dir = new File(cachePath);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            TVCommonLog.e(TAG, "packLogs, cannot create cache dir");
            return null;
        }
        // The name looks like unisdk_log_<millis>_3.gz for the third pack made by this instance.
        File pack = new File(dir, "unisdk_log_" + System.currentTimeMillis() + "_"
                + packCounter.incrementAndGet() + ".gz");
        byte[] buffer = new byte[8192];
        // try-with-resources closes the GZIPOutputStream, which finishes the gzip stream; a pack
        // left unclosed would not be readable as gzip.
        try (OutputStream out = new GZIPOutputStream(new FileOutputStream(pack))) {
            for (File f : logFiles) {
                out.write(("===== " + f.getName() + " =====\n").getBytes(StandardCharsets.UTF_8));
                // A read failure on one file only skips that file; its header line and the
                // trailing newline are still written.
                try (InputStream in = new FileInputStream(f)) {
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                } catch (IOException e) {
                    // A file deleted meanwhile (old day file) is skipped.
                    TVCommonLog.w(TAG, "packLogs, skip " + f.getName() + ": " + e);
                }
                // Keeps the next header on its own line, even when a file does not end in a
                // newline.
                out.write('\n');
            }
        } catch (IOException e) {
            TVCommonLog.e(TAG, "packLogs failed: " + e);
            // A partly written pack is deleted, so a failed run leaves nothing in the cache
            // directory.
            pack.delete();
            return null;
        }
        TVCommonLog.i(TAG, "packLogs, files: " + logFiles.size() + ", pack size: " + pack.length());
        return pack;
    }

    private static String buildUploadUrl(boolean manual, int type, int subType,
                                         Map<String, String> partInfo) {
        StringBuilder url = new StringBuilder(manual ? CommonURLMng.getLogUploadUrlManual()
                : CommonURLMng.getLogUploadUrlAuto());
        String guid = CommonShellAPI.getGuid();
        url.append("guid=").append(CommonUtils.urlEncode(guid));
        // Q-UA is appended as getEncodeQua returns it, without the urlEncode applied to guid and
        // the partInfo entries.
        url.append("&Q-UA=").append(CommonShellAPI.getEncodeQua(UniSDKShell.getPR()));
        url.append("&type=").append(type);
        url.append("&sub_type=").append(subType);
        if (partInfo != null) {
            for (Map.Entry<String, String> entry : partInfo.entrySet()) {
                // Entries with a null or empty key are skipped, since they would produce a
                // nameless parameter.
                if (TextUtils.isEmpty(entry.getKey())) {
                    continue;
                }
                url.append('&').append(CommonUtils.urlEncode(entry.getKey())).append('=')
                        .append(CommonUtils.urlEncode(entry.getValue()));
            }
        }
        return url.toString();
    }
}
