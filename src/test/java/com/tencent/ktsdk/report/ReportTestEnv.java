package com.tencent.ktsdk.report;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tencent.ktsdk.main.UniSDKShell;
import com.tencent.ktsdk.standin.StandInServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Start, polling and stat-event lookup shared by the config and report tests. */
public final class ReportTestEnv {
    public static StandInServer server;

    /** Starts the stand-in server with config overrides (name, value, ...) and then the SDK. */
    public static StandInServer start(String... cfg) {
        server = StandInServer.start();
        for (int i = 0; i + 1 < cfg.length; i += 2) {
            server.setConfigValue(cfg[i], cfg[i + 1]);
        }
        UniSDKShell.init(RuntimeEnvironment.getApplication(), server.sdkParams());
        return server;
    }

    public static void await(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            sleep(50);
        }
    }

    /** Lines the StatService stand-in logged for this event id. */
    public static List<String> stat(String eventId) {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("StatService")) {
            if (item.msg.contains(" id=" + eventId + " ")) {
                out.add(item.msg);
            }
        }
        return out;
    }

    /** Whether any line of this tag contains text. */
    public static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void stop() {
        if (server != null) {
            server.shutdown();
        }
    }
}
