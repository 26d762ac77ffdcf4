/*
 * Helpers for the report tests. start() gives the device an android id and the server its config
 * overrides before the SDK is initialised. await() keeps the paused main looper and clock moving
 * while it polls a condition. The lookups return the ShadowLog lines and the kept IRS preference
 * that the tests assert on.
 */
package com.tencent.ktsdk.report;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.provider.Settings;

import com.tencent.ktsdk.main.UniSDKShell;
import com.tencent.ktsdk.standin.StandInServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

/** Start, polling and log lookup for these tests. */
public final class ReportTestEnv {
    /** Sets an android_id, starts the server with config overrides (name, value, ...), then the SDK. */
    public static StandInServer start(String... cfg) {
        Application app = RuntimeEnvironment.getApplication();
        // Set before the SDK starts, so anything it reads from the device settings at init already
        // sees this id.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        StandInServer server = StandInServer.start();
        // The report tests never call shutdown themselves, so this JVM shutdown hook closes each
        // server.
        Runtime.getRuntime().addShutdownHook(new Thread(server::shutdown));
        // The bound i + 1 < length skips a trailing name that has no value.
        for (int i = 0; i + 1 < cfg.length; i += 2) {
            server.setConfigValue(cfg[i], cfg[i + 1]);
        }
        // Init comes after the overrides, so the SDK's first config fetch already gets them.
        UniSDKShell.init(app, server.sdkParams());
        return server;
    }

    /** Polls up to 20 s; each round idles the main looper, moves the clock 1 ms. */
    public static void await(String what, BooleanSupplier done) {
        // The deadline uses real wall time, not the shadow clock, which moves only by the 1 ms
        // steps below.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            // A 1 ms step makes due handler tasks run on the next idle without jumping past longer
            // delays that a test wants to check itself.
            ShadowSystemClock.advanceBy(Duration.ofMillis(1));
            // A real sleep lets the SDK's background threads make progress between rounds.
            sleep(50);
        }
    }

    /**
     * Messages under the tag that contain text, in log order; an empty list if there are none.
     */
    public static List<String> lines(String tag, String text) {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                out.add(item.msg);
            }
        }
        return out;
    }

    /** StatService stand-in lines of an event id. */
    public static List<String> stat(String eventId) {
        // The spaces on both sides keep an id from matching a longer id that starts with it, and
        // let an empty id match only empty ids.
        return lines("StatService", " id=" + eventId + " ");
    }

    /** IRS reports kept in the preferences. */
    public static String irsKept() {
        // Gives an empty string when nothing is kept.
        return RuntimeEnvironment.getApplication().getSharedPreferences("mta_sdk_pref", 0).getString("isr_cache_data", "");
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
