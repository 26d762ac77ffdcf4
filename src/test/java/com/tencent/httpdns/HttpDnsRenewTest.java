/*
 * Resolves a host once, then replaces its cache entry with an expired record. It checks that the
 * expired IP is returned at once while a background query replaces it. The responder's records
 * carry a 600 s TTL, which needsRenew treats as fresh.
 */
package com.tencent.httpdns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tencent.httpdns.model.DnsRecord;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** TTL: an expired entry is still served, and serving it renews it in the background. */
@RunWith(RobolectricTestRunner.class)
public class HttpDnsRenewTest {
    private final HttpDnsKit kit = new HttpDnsKit();

    @After
    public void tearDown() {
        kit.server.shutdown();
    }

    @Test
    public void expiredEntryIsServedAndRenewed() throws Exception {
        kit.start("127.0.0.1");
        String host = "ott.video.qq.com";
        assertEquals("127.0.0.1", kit.awaitIps(host, "127.0.0.1"));
        assertFalse(HttpDnsCache.needsRenew(host));
        assertEquals(600, HttpDnsCache.getCache().get(host).get(0).getTtl());

        // an entry whose 1 s TTL ran out 2 s ago
        DnsRecord old = new DnsRecord();
        old.setIp("192.0.2.7");
        old.setHost(host);
        old.setTtl(1);
        // A TTL of 1 s stamped 2 s back is 1 s past its TTL, so needsRenew reports true.
        old.setTimestamp(System.currentTimeMillis() - 2000);
        HttpDnsCache.putRecords(host, Collections.singletonList(old));
        assertTrue(HttpDnsCache.needsRenew(host));

        // The lookup answers with the expired record rather than null, and starts the renewal that
        // awaitIps then waits for.
        assertEquals("192.0.2.7", HttpDnsKit.ips(kit.resolver.lookup(host)));
        assertEquals("127.0.0.1", kit.awaitIps(host, "127.0.0.1"));
        // Two queries in all: the first resolve and the renewal.
        assertEquals(2, kit.lookups(host));
        assertFalse(HttpDnsCache.needsRenew(host));
    }
}
