/*
 * With refuseTunnel set, each get_guid attempt fails at the proxy CONNECT, so attempts are counted
 * as CONNECT requests to the license host. The test expects exactly two attempts and no stored
 * guid, then advances Robolectric's system clock past a minute and waits for at least two more.
 */
package com.tencent.ktsdk.common.tvid.tvguid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tencent.ktsdk.common.common.CommonLicenseHostMng;
import com.tencent.ktsdk.common.tvid.TvIdTestEnv;
import com.tencent.ktsdk.standin.StandInServer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/** A failed guid request is tried twice, then again once a minute has passed. */
@RunWith(RobolectricTestRunner.class)
public class TvGuidRetryTest extends TvIdTestEnv {

    /**
     * Counts only CONNECT requests whose host is the license host; other traffic through the
     * proxies is ignored.
     */
    private static int guidTunnels(StandInServer server) {
        int n = 0;
        for (StandInServer.SeenRequest r : server.allRequests()) {
            n += "CONNECT".equals(r.method) && r.host.equals(CommonLicenseHostMng.getInstance().getHost()) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void failedGuidRequestIsRetriedAfterAMinute() {
        StandInServer server = start(true);
        await("two attempts", () -> guidTunnels(server) >= 2);
        // A second with no new attempts shows the count stops at two instead of still rising.
        sleep(1000);
        int first = guidTunnels(server);
        assertEquals(2, first);
        assertTrue(TvGuidUtils.getSPBoxGuid().isEmpty());

        // 61 s moves the clock just past the one-minute retry point.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        // With first at 2 this waits for 4 attempts in total, a second pair.
        await("retry", () -> guidTunnels(server) >= 2 * first);
    }
}
