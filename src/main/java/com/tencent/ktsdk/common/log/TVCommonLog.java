/*
 * Every call logs to logcat at once. When file logging is on, it also formats a line, queues it
 * under QUEUE_LOCK and wakes the daemon writer. The writer, or flush on a caller's thread, drains
 * the whole queue under FILE_LOCK and appends the lines to the day's current file. It moves to the
 * next index when a line would overflow, and prunes old files on each switch. initLog must run
 * before anything reaches disk. Its settings are re-read for each batch. QUEUE_LOCK is never held
 * while FILE_LOCK is being taken.
 */
package com.tencent.ktsdk.common.log;

import android.content.Context;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.ktsdk.common.log.utils.log.LogQueue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The SDK's logger. Every line goes to android.util.Log; it works before initLog and when
 * initLog is never called (log closed).
 *
 * After initLog every line also goes, through an in-memory LogQueue and a writer thread, to the
 * day's log file in the daily log directory: files are named daily_yyyyMMdd_N.log, a file never
 * grows beyond the size given to initLog (the next N is started instead), and only the newest
 * count files are kept. v and d lines reach the file only in debug mode. Thread-safe.
 */
public class TVCommonLog {
    private static final String TAG = "TVCommonLog";
    static final String FILE_PREFIX = "daily_";
    static final String FILE_SUFFIX = ".log";
    /**
     * Group 1 is the day and group 2 the index. The pattern is used both to find a day's highest
     * index and to sort files for deletion.
     */
    private static final Pattern FILE_NAME = Pattern.compile("daily_(\\d{8})_(\\d+)\\.log");

    /** Guards the queue and the settings below; the writer thread waits on it. */
    private static final Object QUEUE_LOCK = new Object();
    /** Held while lines are taken from the queue and written, so lines stay in order. */
    private static final Object FILE_LOCK = new Object();

    private static final LogQueue queue = new LogQueue();
    /**
     * SimpleDateFormat is not thread-safe. LINE_TIME is only used under QUEUE_LOCK (toFile), and
     * FILE_DAY only under FILE_LOCK (writeBuffered).
     */
    private static final SimpleDateFormat LINE_TIME =
            new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);
    private static final SimpleDateFormat FILE_DAY = new SimpleDateFormat("yyyyMMdd", Locale.US);

    // Settings from initLog; read under QUEUE_LOCK. fileDir null means no file logging.
    private static File fileDir = null;
    private static boolean debug = false;
    /**
     * The defaults, 512 KiB and 6 files, apply until initLog, which restores them when it is given
     * a non-positive size or count.
     */
    private static int maxFileSize = 524288;
    private static int maxFileCount = 6;
    /**
     * Started once, by the first initLog with a usable directory, and never replaced. Later calls
     * only change the settings.
     */
    private static Thread writerThread = null;

    // Current file; used under FILE_LOCK only.
    private static File currentFile = null;
    private static String currentDay = null;
    private static int currentIndex = 0;
    /**
     * Bytes already in currentFile: read from disk when a file is chosen, then advanced on each
     * write, so the size check needs no stat per line.
     */
    private static long currentSize = 0;

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
        toFile('V', tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
        toFile('D', tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
        toFile('I', tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
        toFile('W', tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
        toFile('E', tag, msg);
    }

    /**
     * Starts file logging into dailyLogPath: size is the largest size of one file in bytes, count
     * the number of files kept; debug lets v and d lines into the file. processLogCachePath is the
     * cache directory of the log system (upload packs are built there); it is created here. A
     * later call replaces the settings. An empty dailyLogPath leaves file logging off.
     */
    public static void initLog(Context context, String dailyLogPath, String processLogCachePath,
                               String tag, boolean debug, int size, int count) {
        File dir = null;
        if (!TextUtils.isEmpty(dailyLogPath)) {
            dir = new File(dailyLogPath);
            // If the directory cannot be made, file logging is switched off (dir stays null)
            // instead of failing on every later write.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                Log.e(TAG, "initLog, cannot create " + dailyLogPath);
                dir = null;
            }
        }
        if (!TextUtils.isEmpty(processLogCachePath)) {
            new File(processLogCachePath).mkdirs();
        }
        // Taking FILE_LOCK here waits for any batch in progress. Clearing currentFile makes the
        // next batch scan the directory again, even if the directory is unchanged.
        synchronized (FILE_LOCK) {
            // The next write looks for the newest file of the day in the (maybe new) directory.
            currentFile = null;
            currentDay = null;
        }
        synchronized (QUEUE_LOCK) {
            fileDir = dir;
            TVCommonLog.debug = debug;
            maxFileSize = size > 0 ? size : 524288;
            maxFileCount = count > 0 ? count : 6;
            // If a later call turns file logging off, the thread keeps waiting, and toFile stops
            // queueing because fileDir is null.
            if (dir != null && writerThread == null) {
                writerThread = new Thread(TVCommonLog::writerLoop, "TVCommonLog-writer");
                writerThread.setDaemon(true);
                writerThread.start();
            }
        }
        i(tag, "initLog, debug: " + debug + ", size: " + size + ", count: " + count
                + ", file logging: " + (dir != null));
    }

    /**
     * Writes every buffered line to the file now, on the caller's thread. Used before the log
     * files are read (upload) and before the process may end (crash).
     */
    public static void flush() {
        synchronized (FILE_LOCK) {
            writeBuffered();
        }
    }

    private static void toFile(char level, String tag, String msg) {
        synchronized (QUEUE_LOCK) {
            if (fileDir == null || (!debug && (level == 'V' || level == 'D'))) {
                return;
            }
            // The pid and tid are captured here, on the logging thread; the writer thread could
            // not recover them later.
            String line = LINE_TIME.format(new Date()) + " " + Process.myPid() + "-"
                    + Process.myTid() + " " + level + "/" + tag + ": " + msg + "\n";
            queue.enqueue(line);
            // Wakes the writer in writerLoop. If a flush on another thread drains the queue first,
            // the writer's batch simply finds nothing.
            QUEUE_LOCK.notifyAll();
        }
    }

    private static void writerLoop() {
        while (true) {
            try {
                synchronized (QUEUE_LOCK) {
                    // The loop guards against spurious wake-ups and against a flush that emptied
                    // the queue between the notify and the wake-up.
                    while (queue.isEmpty()) {
                        QUEUE_LOCK.wait();
                    }
                }
                flush();
            } catch (InterruptedException e) {
                return;
            } catch (Throwable t) {
                // The writer must survive a bad disk; the lines taken are lost.
                Log.e(TAG, "write failed: " + t);
            }
        }
    }

    /** Called with FILE_LOCK held. */
    private static void writeBuffered() {
        // The whole queue is taken and the settings are copied in one step, so QUEUE_LOCK is
        // released before any disk I/O and logging threads never wait on the file.
        List<String> lines = new ArrayList<>();
        File dir;
        int sizeLimit;
        int countLimit;
        synchronized (QUEUE_LOCK) {
            String line;
            while ((line = queue.dequeue()) != null) {
                lines.add(line);
            }
            dir = fileDir;
            sizeLimit = maxFileSize;
            countLimit = maxFileCount;
        }
        if (dir == null || lines.isEmpty()) {
            return;
        }
        FileOutputStream out = null;
        try {
            for (String line : lines) {
                byte[] bytes = line.getBytes(StandardCharsets.UTF_8);
                // A line longer than the limit is cut so that it fits in an empty file. Example:
                // with 524288 bytes, a 600000-byte line keeps its first 524288 bytes.
                if (bytes.length > sizeLimit) {
                    bytes = Arrays.copyOf(bytes, sizeLimit);
                }
                // The day is read for each line, so a batch that spans midnight switches to the
                // new day's file partway through.
                String day = FILE_DAY.format(new Date());
                // A new file is chosen when none is open, the day changed, initLog changed the
                // directory, or this line would overflow. Example: currentSize 524000 plus a
                // 400-byte line exceeds 524288.
                if (currentFile == null || !day.equals(currentDay) || !dir.equals(currentFile.getParentFile())
                        || currentSize + bytes.length > sizeLimit) {
                    if (out != null) {
                        out.close();
                        out = null;
                    }
                    openNextFile(dir, day, bytes.length, sizeLimit, countLimit);
                }
                if (out == null) {
                    out = new FileOutputStream(currentFile, true);
                }
                out.write(bytes);
                currentSize += bytes.length;
            }
        } catch (IOException e) {
            Log.e(TAG, "write log file failed: " + e);
            // Clearing currentFile makes the next batch scan the directory and read sizes from
            // disk again, instead of trusting a count that a failed write left inexact.
            currentFile = null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                    // Already reported by the write, if it failed.
                }
            }
        }
    }

    /**
     * Picks the file for the next line of need bytes: the newest file of the day if it still has
     * room, else the next index. Then deletes the oldest files beyond countLimit.
     */
    private static void openNextFile(File dir, String day, int need, int sizeLimit, int countLimit) {
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        // Only a missing file or a change of day or directory triggers the scan; a plain overflow
        // keeps the index and moves forward below.
        if (currentFile == null || !day.equals(currentDay) || !dir.equals(currentFile.getParentFile())) {
            int newest = -1;
            File[] files = dir.listFiles();
            if (files != null) {
                for (File f : files) {
                    Matcher m = FILE_NAME.matcher(f.getName());
                    if (m.matches() && m.group(1).equals(day)) {
                        newest = Math.max(newest, Integer.parseInt(m.group(2)));
                    }
                }
            }
            currentDay = day;
            // With no file for the day yet, newest stays -1 and index 0 is used. Otherwise writing
            // resumes in the highest index: with _0 to _3 on disk after a restart, that is _3.
            currentIndex = Math.max(newest, 0);
            currentFile = fileFor(dir, day, currentIndex);
        }
        currentSize = currentFile.length();
        // Full files are skipped. An empty file is always accepted, which, together with the
        // truncation in writeBuffered, ends the loop. Example: limit 524288, need 300 and _3 at
        // 524100 moves to _4.
        while (currentSize > 0 && currentSize + need > sizeLimit) {
            currentIndex++;
            currentFile = fileFor(dir, day, currentIndex);
            currentSize = currentFile.length();
        }
        // This runs on every switch, before the new file has been written, which is why
        // deleteOldFiles keeps room for currentFile even when it does not exist yet.
        deleteOldFiles(dir, countLimit);
    }

    private static File fileFor(File dir, String day, int index) {
        return new File(dir, FILE_PREFIX + day + "_" + index + FILE_SUFFIX);
    }

    /**
     * Keeps the newest keep files, counting the current one even before it is created.
     */
    private static void deleteOldFiles(File dir, int keep) {
        File[] files = dir.listFiles((d, name) -> FILE_NAME.matcher(name).matches());
        if (files == null) {
            return;
        }
        List<File> old = new ArrayList<>();
        for (File f : files) {
            if (!f.equals(currentFile)) {
                old.add(f);
            }
        }
        // Oldest first: by day, then by index.
        old.sort((a, b) -> {
            Matcher ma = FILE_NAME.matcher(a.getName());
            Matcher mb = FILE_NAME.matcher(b.getName());
            ma.matches();
            mb.matches();
            int byDay = ma.group(1).compareTo(mb.group(1));
            return byDay != 0 ? byDay
                    : Integer.compare(Integer.parseInt(ma.group(2)), Integer.parseInt(mb.group(2)));
        });
        // old excludes currentFile, so keep - 1 of these survive. Example: keep 6 with 8 old files
        // deletes the 3 oldest, leaving 5 plus the current file.
        for (int i = 0; i < old.size() - (keep - 1); i++) {
            old.get(i).delete();
        }
    }
}
