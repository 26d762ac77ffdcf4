/*
 * Exercises the daily log written by TVCommonLog after UniSDKShell.init. Lines appear in daily_
 * files under getDailyLogPath, each file stays within 524288 bytes, at most six files are kept,
 * and with debug set to 0 verbose and debug lines are dropped. The helpers join every day file in
 * name order and poll for a marker, since the writer thread writes on its own schedule.
 */
package com.tencent.ktsdk.common.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tencent.ktsdk.main.UniSDKShell;
import com.tencent.ktsdk.standin.StandInServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The day log file, its size and count limits and debug filtering, from the start. (One test
 * per class: InitChainHandler keeps the first context, so a second test would log elsewhere.)
 */
@RunWith(RobolectricTestRunner.class)
public class DailyLogJobTest {
    private static final String TAG = "DailyLogJobTest";
    private StandInServer server;

    @After
    public void tearDown() {
        // The null check keeps tearDown from throwing when the test failed before the server was
        // started.
        if (server != null) {
            server.shutdown();
        }
    }

    private static File[] dayFiles() {
        File[] files = new File(DailyLogUtils.getDailyLogPath(null)).listFiles();
        // listFiles gives null when the folder does not exist yet, so an empty array is returned
        // instead.
        return files == null ? new File[0] : files;
    }

    private static String allDayText() throws Exception {
        File[] files = dayFiles();
        // Files are joined in name order, so the result does not depend on the order listFiles
        // returns.
        Arrays.sort(files);
        StringBuilder sb = new StringBuilder();
        for (File f : files) {
            sb.append(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        }
        return sb.toString();
    }

    /** Waits for the writer thread (no flush) until the text holds marker. */
    private static String awaitInFile(String marker) throws Exception {
        // Polls up to 200 times, 50 ms apart (about 10 s); fail throws, so the final return is
        // never reached.
        for (int i = 0; i < 200; i++) {
            String text = allDayText();
            if (text.contains(marker)) {
                return text;
            }
            Thread.sleep(50);
        }
        fail("not in the day file: " + marker);
        return null;
    }

    @Test
    public void linesReachTheDayFileAndSizeAndCountLimitsHold() throws Exception {
        server = StandInServer.start();
        UniSDKShell.init(RuntimeEnvironment.getApplication(), server.sdkParams());
        TVCommonLog.i(TAG, "marker-info");
        TVCommonLog.d(TAG, "marker-debug");
        String text = awaitInFile("marker-debug");
        assertTrue(text.contains("I/" + TAG + ": marker-info"));
        // init writes its own line naming the log folder, which shows logging is active during
        // init.
        assertTrue(text.contains("init, logoPath: " + DailyLogUtils.getDailyLogPath(null)));

        // Each line carries about 1000 characters, so 4000 lines write about 4 MB.
        char[] pad = new char[1000];
        Arrays.fill(pad, 'x');
        String payload = new String(pad);
        for (int i = 0; i < 4000; i++) {
            TVCommonLog.i(TAG, "line-" + i + " " + payload);
            // Flushes every 50 lines, and once more after the loop, so all 4000 lines are on disk
            // before the files are counted.
            if (i % 50 == 0) {
                TVCommonLog.flush();
            }
        }
        TVCommonLog.flush();
        File[] files = dayFiles();
        assertEquals(6, files.length);
        for (File f : files) {
            // Six files of at most 524288 bytes each hold at most 3 MB, so the earliest lines must
            // have gone with the oldest file.
            assertTrue(f.getName() + " " + f.length(), f.length() <= 524288);
            // Names are daily_, eight digits, an underscore, an index, then .log.
            assertTrue(f.getName().matches("daily_\\d{8}_\\d+\\.log"));
        }
        text = allDayText();
        assertTrue(text.contains("line-3999 "));
        // The oldest file went: 4 MB written, 3 MB kept.
        assertFalse(text.contains("marker-info"));

        // Init again without debug: v and d lines stay out of the file.
        Map<String, String> params = server.sdkParams();
        // debug set to 0 keeps v and d lines out; the same server is reused for the second init.
        params.put("debug", "0");
        UniSDKShell.init(RuntimeEnvironment.getApplication(), params);
        TVCommonLog.v(TAG, "marker-v");
        TVCommonLog.d(TAG, "marker-d");
        TVCommonLog.w(TAG, "marker-w");
        // The w line is logged after v and d, so once it is in the file the other two would be
        // there too had they been written.
        text = awaitInFile("marker-w");
        assertFalse(text.contains("marker-v"));
        assertFalse(text.contains("marker-d"));
    }
}
