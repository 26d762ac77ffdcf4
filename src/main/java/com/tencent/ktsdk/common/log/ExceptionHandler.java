/*
 * On an uncaught exception, logs one line and writes a crash file holding the tag, time, thread,
 * package and stack trace. It then flushes TVCommonLog and passes the exception to the handler
 * captured at construction. The constructor reads the current default handler, so it must run
 * before this instance is installed as the default. After each write, the oldest crash files
 * beyond ten are deleted.
 */
package com.tencent.ktsdk.common.log;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * Default uncaught-exception handler: writes the stack of an uncaught exception to a new file under
 * the crash log path, then hands the exception on to the default handler it replaced (so the
 * platform still ends the process). InitChainHandler installs a new one on every init; the handler
 * taken over is never another ExceptionHandler, so the chain does not grow.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "ExceptionHandler";
    /**
     * This prefix also filters the listing in deleteOldCrashFiles, so only files that start with
     * it are counted or deleted.
     */
    static final String CRASH_FILE_PREFIX = "crash_";
    private static final String CRASH_FILE_SUFFIX = ".txt";
    /** Oldest crash files beyond this count are deleted when a new one is written. */
    private static final int MAX_CRASH_FILES = 10;

    private final Context context;
    private final String crashLogPath;
    private final String tag;
    private final Thread.UncaughtExceptionHandler previousHandler;

    public ExceptionHandler(Context context, String crashLogPath, String tag) {
        this.context = context;
        this.crashLogPath = crashLogPath;
        this.tag = tag;
        // If an ExceptionHandler is already installed, its saved handler is taken instead.
        // Replacing one SDK handler with another therefore gives handler -> original, not handler
        // -> handler -> original.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        if (previous instanceof ExceptionHandler) {
            previous = ((ExceptionHandler) previous).previousHandler;
        }
        this.previousHandler = previous;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            TVCommonLog.e(TAG, tag + " uncaught exception on thread " + thread.getName() + ": " + ex);
            writeCrashFile(thread, ex);
            // The process may end right after this; lines still buffered would be lost.
            TVCommonLog.flush();
        } catch (Throwable t) {
            // Nothing may stop the hand-over below.
        }
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, ex);
        } else if (ex != null) {
            // With no earlier handler, the stack trace goes to standard error so that it is not
            // lost entirely.
            ex.printStackTrace();
        }
    }

    private void writeCrashFile(Thread thread, Throwable ex) throws Exception {
        if (TextUtils.isEmpty(crashLogPath)) {
            return;
        }
        File dir = new File(crashLogPath);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            TVCommonLog.e(TAG, "cannot create crash dir " + crashLogPath);
            return;
        }
        long now = System.currentTimeMillis();
        // The fixed-width, zero-padded fields make name order equal to time order, which the sort
        // in deleteOldCrashFiles relies on.
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date(now));
        File file = new File(dir, CRASH_FILE_PREFIX + stamp + CRASH_FILE_SUFFIX);
        // Two crashes in the same millisecond get _1, _2 and so on instead of overwriting each
        // other.
        for (int i = 1; file.exists(); i++) {
            file = new File(dir, CRASH_FILE_PREFIX + stamp + "_" + i + CRASH_FILE_SUFFIX);
        }
        // UTF-8 is given explicitly, so the file's encoding does not depend on the platform
        // default charset.
        PrintWriter writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
        try {
            writer.println("tag: " + tag);
            writer.println("time: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
                    .format(new Date(now)));
            writer.println("thread: " + thread.getName());
            if (context != null) {
                writer.println("package: " + context.getPackageName());
            }
            writer.println();
            if (ex != null) {
                ex.printStackTrace(writer);
            }
        } finally {
            writer.close();
        }
        TVCommonLog.e(TAG, "crash written to " + file.getName());
        // Pruning runs after the new file exists, so the ten files kept always include this crash.
        deleteOldCrashFiles(dir);
    }

    private static void deleteOldCrashFiles(File dir) {
        File[] files = dir.listFiles((d, name) -> name.startsWith(CRASH_FILE_PREFIX));
        if (files == null || files.length <= MAX_CRASH_FILES) {
            return;
        }
        // The names carry the time, so name order is age order.
        Arrays.sort(files, (a, b) -> a.getName().compareTo(b.getName()));
        // Example: with 13 crash files, i runs from 0 to 2, so the three oldest are deleted and 10
        // remain.
        for (int i = 0; i < files.length - MAX_CRASH_FILES; i++) {
            files[i].delete();
        }
    }
}
