/*
 * Checks the start-up sync: the SDK's server time must be within 30 s of the server's own, and the
 * client ip from the reply must be kept. Then the foreground-app report must appear with live_time
 * 0, and again one report span later with live_time 5.
 */
package com.tencent.ktsdk.report;

import static com.tencent.ktsdk.report.ReportTestEnv.await;
import static com.tencent.ktsdk.report.ReportTestEnv.stat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tencent.ktsdk.common.common.CommonSharedPreferences;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/** Server time and client ip at start, and the foreground-app report that follows. */
@RunWith(RobolectricTestRunner.class)
public class ServerTimeJobTest {
    @Test
    public void serverTimeIpAndForegroundReport() {
        long serverNow = ReportTestEnv.start().serverTimeSec();
        ServerTimeHelper helper = ServerTimeHelper.getInstance();
        await("server time", () -> helper.getServerTime() != 0);
        // Allows up to 30 s between the server's clock value and the synced one.
        assertTrue(Math.abs(serverNow - helper.getServerTime()) <= 30);
        assertEquals("203.0.113.7", CommonSharedPreferences.getStringForKey(null, "client_ip", ""));

        String event = AppReportManager.EVENT_FOREGROUND_APP;
        await("report", () -> stat(event).size() == 1);
        assertTrue(stat(event).get(0).contains("live_time=0, "));
        // A report span (5 min) later: 5 minutes in front.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        await("report 2", () -> stat(event).size() == 2);
        assertTrue(stat(event).get(1).contains("live_time=5, "));
    }
}
