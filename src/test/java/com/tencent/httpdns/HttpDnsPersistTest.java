/*
 * Checks that only hosts named by setSupportedSaveHost are written to the cache_iplist preference.
 * It also checks that initIPList reloads them with host, IP, TTL and timestamp unchanged. A second
 * host is resolved too, to show it is left out of both the saved string and the reloaded cache. A
 * final lookup proves the reloaded entry is served without a new query.
 */
package com.tencent.httpdns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tencent.httpdns.model.DnsRecord;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Save hosts' records are written to preferences and load back as they were. */
@RunWith(RobolectricTestRunner.class)
public class HttpDnsPersistTest {
    private final HttpDnsKit kit = new HttpDnsKit();

    @After
    public void tearDown() {
        kit.server.shutdown();
    }

    /**
     * Builds one line per record with host, IP, TTL and timestamp, so comparing two strings
     * compares all four fields in order.
     */
    private static String describe(List<DnsRecord> records) {
        StringBuilder sb = new StringBuilder();
        for (DnsRecord r : records) {
            sb.append(r.getHost()).append(' ').append(r.getIp()).append(' ').append(r.getTtl())
                    .append(' ').append(r.getTimestamp()).append('\n');
        }
        return sb.toString();
    }

    @Test
    public void savedRecordsLoadBackUnchanged() throws Exception {
        kit.start("127.0.0.1");
        String save = "img.qpic.cn";
        String other = "log.gtimg.cn";
        HttpDNS.setSupportedSaveHost(new String[]{save});
        assertEquals("127.0.0.1", kit.awaitIps(other, "127.0.0.1"));
        assertEquals("127.0.0.1", kit.awaitIps(save, "127.0.0.1"));
        String before = describe(HttpDnsCache.getCache().get(save));

        // Saving happens in the background, so the preference is polled for up to 10 s until it is
        // non-empty.
        String saved = "";
        for (int i = 0; i < 200 && saved.isEmpty(); i++) {
            Thread.sleep(50);
            saved = HttpDnsKit.prefs().getString("cache_iplist", "");
        }
        assertTrue(saved, saved.contains(save) && !saved.contains(other));

        // Both entries are cleared, so the save host can only reappear through the reload from
        // preferences.
        HttpDNS.clearCache(save, false);
        HttpDNS.clearCache(other, false);
        HttpDNS.initIPList();
        for (int i = 0; i < 200 && !HttpDnsCache.getCache().containsKey(save); i++) {
            Thread.sleep(50);
        }
        assertEquals(before, describe(HttpDnsCache.getCache().get(save)));
        assertFalse(HttpDnsCache.getCache().containsKey(other));
        // served from the loaded entry: no new query
        assertEquals("127.0.0.1", HttpDnsKit.ips(kit.resolver.lookup(save)));
        // Still one query for the save host, the one made by awaitIps before the save.
        assertEquals(1, kit.lookups(save));
    }
}
