/*
 * Checks the IRS report path on a paused clock: a start-player report that the server refuses six
 * times is kept in preferences and retried after growing delays until the seventh attempt gets
 * through. After that, stop and heartbeat reports go out, and the test checks the host and
 * parameters of all three.
 */
package com.tencent.ktsdk.report;

import static com.tencent.ktsdk.report.ReportTestEnv.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tencent.ktsdk.standin.StandInServer;
import com.tencent.ktsdk.standin.StandInServer.SeenRequest;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/** IRS reports reach the IRS hosts; a failed one is kept and retried, backing off. */
@RunWith(RobolectricTestRunner.class)
public class IRSReportJobTest {
    @Test
    public void reportsReachIrsHostsAndFailuresBackOff() {
        StandInServer server = ReportTestEnv.start();
        // A nonzero server time shows that the start-up config fetch is done, so reporting can
        // begin.
        await("config", () -> ServerTimeHelper.getInstance().getServerTime() != 0);
        IRSIVTDataReport irs = IRSIVTDataReport.getInstance();
        server.failNextIrs(6);
        irs.reportIRSStartPlayer("v1", "c1", 10, 20);
        // After the first refused attempt the report must already be in the kept list.
        await("attempt 1", () -> server.requests("/hvt").size() == 1 && ReportTestEnv.irsKept().contains("type=start"));
        // Retries after 5 s, 16 s, 1 min, 10 min, 1 h, 1 h; the 7th gets through.
        int[] delaysSec = {5, 16, 60, 600, 3600, 3600};
        for (int i = 0; i < delaysSec.length; i++) {
            final int n = i + 1;
            // A retry is scheduled only once the SDK logs another "next postDelayed" line, so the
            // clock may be moved only after that.
            await("retry " + n, () -> ReportTestEnv.lines("IRSIVTDataReport", "next postDelayed").size() == n);
            // The clock moves one second short of the delay and no new request may appear within
            // 200 ms, which proves the retry waits its full delay; the last second then releases
            // it. For example, retry 1 moves 4 s, checks, then moves 1 s.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(delaysSec[i] - 1));
            ReportTestEnv.sleep(200);
            assertEquals(n, server.requests("/hvt").size());
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            await("attempt " + (n + 1), () -> server.requests("/hvt").size() == n + 1);
        }
        // The report that finally got through must be gone from the kept list.
        await("sent", () -> server.irsReports().size() == 1 && !ReportTestEnv.irsKept().contains("type=start"));

        irs.reportIRSStopPlayer("v1", "c1", 30, 40);
        await("stop", () -> server.irsReports().size() == 2);
        irs.reportIRSHmt();
        await("hmt", () -> server.irsReports().size() == 3);
        List<SeenRequest> sent = server.irsReports();
        assertTrue(sent.get(0).host.equals("irs01.com") && sent.get(0).param("v_id").equals("v1"));
        assertEquals("heart_beat", sent.get(1).param("type"));
        assertTrue(sent.get(2).host.equals("m.irs01.com") && sent.get(2).bodyText().startsWith("type=client_data&"));
    }
}
