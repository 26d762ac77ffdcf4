/*
 * Makes the resolver-server list refresh answer with a value that has no usable address, and
 * forces refreshes. It then checks that a fresh lookup still reaches the server from the original
 * list.
 */
package com.tencent.httpdns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tencent.ktsdk.standin.StandInServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A resolver-server list refresh with no valid address keeps the list in use. */
@RunWith(RobolectricTestRunner.class)
public class HttpDnsListRefreshTest {
    private final HttpDnsKit kit = new HttpDnsKit();

    @After
    public void tearDown() {
        kit.server.shutdown();
    }

    @Test
    public void refreshWithoutValidIpKeepsList() throws Exception {
        // The config returned for httpdns_svr_ip holds no valid address, so applying it must leave
        // the stored list in place.
        kit.server.setConfigValue("httpdns_svr_ip", "{\"value\":\"no-ip,1\"}");
        kit.start("127.0.0.1");
        // the SDK's own list request, sent to the stand-in on this machine
        HttpDNS.setBGPIPUrl(HttpDNS.makeBGPIPRequestUrl().replaceFirst("^https?://[^/]+", "http://127.0.0.1"));
        // With the interval at -1, the loop below relies on lookups to keep starting refreshes.
        HttpDNS.setQueryBGPIPListInterval(-1);
        String host = "img.qpic.cn";
        // every lookup may start a refresh; the second starts only once the first is applied
        for (int i = 0; i < 200 && listRefreshes() < 2; i++) {
            kit.resolver.lookup(host);
            Thread.sleep(50);
        }
        assertTrue(listRefreshes() >= 2);
        // Clearing the cache forces a new query, which can only be answered if the original
        // loopback list is still in use.
        HttpDNS.clearCache(host, false);
        assertEquals("127.0.0.1", kit.awaitIps(host, "127.0.0.1"));
    }

    private int listRefreshes() {
        int n = 0;
        for (StandInServer.SeenRequest r : kit.server.requests("/i-tvbin/cfg/get_cfg")) {
            // Only get_cfg requests naming httpdns_svr_ip are counted; other config requests to
            // the same path are ignored.
            n += "httpdns_svr_ip".equals(r.param("cfg_names")) ? 1 : 0;
        }
        return n;
    }
}
