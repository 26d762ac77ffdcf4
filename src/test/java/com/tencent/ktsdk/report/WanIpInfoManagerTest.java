/*
 * Checks the WAN ip job: a player callback with a new ip sends one lookup to the check_sys_info
 * path, with the ip as extraipdetail and ipdetail=1. The reply is appended to the kept wan_ip_info
 * string as an [ip-detail] entry. A second callback with the same ip must not ask again, and a new
 * ip that is a substring of a kept one still counts as new.
 */
package com.tencent.ktsdk.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tencent.ktsdk.common.common.CommonSharedPreferences;
import com.tencent.ktsdk.main.UniSDKShell;
import com.tencent.ktsdk.standin.StandInServer;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKNetVideoInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The wan ip job: a new ip from the player is looked up with ip detail, and the detail kept. */
@RunWith(RobolectricTestRunner.class)
public class WanIpInfoManagerTest {
    /**
     * lookups() filters the server's requests on this path.
     */
    private static final String PATH = "/i-tvbin/sys/check_sys_info";
    /** One server per class: the SDK builds its http clients once, with the first proxy settings. */
    private static StandInServer server;

    @Before
    public void setUp() throws Exception {
        // Only the first setUp starts the server; later ones re-init the SDK against the same one.
        if (server == null) {
            server = StandInServer.start();
        }
        UniSDKShell.init(RuntimeEnvironment.getApplication(), server.sdkParams());
    }

    @AfterClass
    public static void tearDown() {
        server.shutdown();
    }

    /**
     * Builds the player info the job reads: the wan ip under test plus one download host.
     */
    private static TVKNetVideoInfo info(String ip) {
        TVKNetVideoInfo info = new TVKNetVideoInfo();
        info.setWanIP(ip);
        info.addVideoDownloadHost(0, "cdn.service.example");
        return info;
    }

    /**
     * Requests to PATH whose extraipdetail equals ip, in arrival order.
     */
    private List<StandInServer.SeenRequest> lookups(String ip) {
        List<StandInServer.SeenRequest> found = new ArrayList<>();
        for (StandInServer.SeenRequest r : server.requests(PATH)) {
            if (ip.equals(r.url.queryParameter("extraipdetail"))) {
                found.add(r);
            }
        }
        return found;
    }

    /**
     * Polls up to 300 times, 100 ms apart (about 30 s), idling the main looper each time, until
     * the kept string contains part. It returns the last value even on timeout, so the caller's
     * assert shows what was kept.
     */
    private String awaitKept(String part) throws Exception {
        String kept = "";
        for (int i = 0; i < 300 && !kept.contains(part); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            kept = CommonSharedPreferences.getStringForKey(null, "wan_ip_info", "");
        }
        return kept;
    }

    @Test
    public void newWanIpIsLookedUpOnce() throws Exception {
        WanIpInfoManager.videoCallbackInfo(info("198.51.100.23"), "cid1", "vid1");
        String kept = awaitKept("[198.51.100.23-");
        // The client ip's entry from start-up is already kept, and the new entry is appended after
        // it with a comma.
        assertEquals("[203.0.113.7-stand-in netCNGuangdongShenzhen],"
                + "[198.51.100.23-other netCNBeijingBeijingHaidian]", kept);
        assertEquals("1", lookups("198.51.100.23").get(0).url.queryParameter("ipdetail"));

        // The same ip again, with empty cid and vid: after 500 ms there is still only one lookup,
        // so a kept ip is not asked for twice.
        WanIpInfoManager.videoCallbackInfo(info("198.51.100.23"), "", "");
        Thread.sleep(500);
        assertEquals(1, lookups("198.51.100.23").size());
    }

    /** An ip that is only part of a kept one (198.51.100.4 in 198.51.100.45) is still new. */
    @Test
    public void ipInsideAKeptIpIsNew() throws Exception {
        WanIpInfoManager.videoCallbackInfo(info("198.51.100.45"), "", "");
        awaitKept("[198.51.100.45-");
        WanIpInfoManager.videoCallbackInfo(info("198.51.100.4"), "", "");
        // The shorter ip gets its own entry, here with an empty detail after the dash.
        assertTrue(awaitKept("[198.51.100.4-").contains("[198.51.100.4-]"));
    }
}
