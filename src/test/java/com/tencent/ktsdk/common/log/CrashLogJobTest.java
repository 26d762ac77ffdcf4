/*
 * Installs a recording default handler, initialises the SDK twice, and lets a thread die with an
 * IllegalStateException. It then checks that exactly one crash file names the thread, the
 * exception and the stack, that the recorded handler got the exception exactly once, and that the
 * day log notes the crash. The second init is the step that would cause a duplicate file or a
 * second delivery if the handlers were chained.
 */
package com.tencent.ktsdk.common.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tencent.ktsdk.main.UniSDKShell;
import com.tencent.ktsdk.standin.StandInServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An uncaught exception on a thread leaves a crash file, from the start. */
@RunWith(RobolectricTestRunner.class)
public class CrashLogJobTest {
    private StandInServer server;

    @After
    public void tearDown() {
        server.shutdown();
    }

    @Test
    public void uncaughtExceptionLeavesOneCrashFileAndReachesThePreviousHandler() throws Exception {
        List<Throwable> seen = new ArrayList<>();
        // Set before init, so the SDK's handler finds this one as the previous handler and passes
        // crashes on to it.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> seen.add(e));
        server = StandInServer.start();
        UniSDKShell.init(RuntimeEnvironment.getApplication(), server.sdkParams());
        // A second init installs a new handler; it must not wrap the first one.
        UniSDKShell.init(RuntimeEnvironment.getApplication(), server.sdkParams());

        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("boom-j19");
        }, "crash-thread");
        crashing.start();
        // Waits up to 10 s; the uncaught handler runs on the dying thread before it ends, so the
        // file is written by the time join returns.
        crashing.join(10000);

        File[] crashes = new File(DailyLogUtils.getCrashLogPath(null)).listFiles();
        // Exactly one file: if the handlers were chained, two inits would write it twice.
        assertEquals(1, crashes.length);
        String crash = new String(Files.readAllBytes(crashes[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(crash.contains("thread: crash-thread"));
        assertTrue(crash.contains("java.lang.IllegalStateException: boom-j19"));
        // The test class name reaches the file through the stack trace of the lambda.
        assertTrue(crash.contains("CrashLogJobTest"));
        // seen is added to only on the crashing thread, and join makes that write visible here.
        assertEquals(1, seen.size());
        assertEquals("boom-j19", seen.get(0).getMessage());
        // Reads the first day-log file, which must also mention the crash.
        String day = new String(Files.readAllBytes(new File(DailyLogUtils.getDailyLogPath(null))
                .listFiles()[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(day.contains("uncaught exception on thread crash-thread"));
    }
}
