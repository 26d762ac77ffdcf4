/*
 * Walks the resolver through three cases. A first lookup only queues a query and is then served
 * from cache. A host outside the allowed suffix never queries and falls back to system DNS through
 * AppHttpDns. A cleared entry queues a fresh query.
 */
package com.tencent.httpdns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tencent.httpdns.model.DnsRecord;
import com.tencent.qqlivetv.AppHttpDns;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** On SDK 35 the OkHttp resolver asks the SDK's own httpdns service, then its cache. */
@RunWith(RobolectricTestRunner.class)
public class HttpDnsResolveTest {
    private final HttpDnsKit kit = new HttpDnsKit();

    @After
    public void tearDown() {
        kit.server.shutdown();
    }

    @Test
    public void resolvesThroughServiceThenCacheAndAgainAfterClear() throws Exception {
        kit.start("127.0.0.1");
        String host = "img.qpic.cn";

        // the first lookup only queues the query; the answer then comes from the cache
        assertNull(kit.resolver.lookup(host));
        assertEquals("127.0.0.1", kit.awaitIps(host, "127.0.0.1"));
        assertEquals(1, kit.lookups(host));
        // AppHttpDns returns the cached list, so the query count stays at 1.
        assertEquals("127.0.0.1", HttpDnsKit.ips(new AppHttpDns(kit.resolver).lookup(host)));
        assertEquals(1, kit.lookups(host));
        List<DnsRecord> cached = HttpDnsCache.getCache().get(host);
        // The responder answers with two addresses, and the cache keeps them in that order.
        assertEquals("127.0.0.1;127.0.0.2", cached.get(0).getIp() + ";" + cached.get(1).getIp());

        // a name outside the allowed suffix never reaches the service; OkHttp falls back to the system
        assertNull(kit.resolver.lookup("localhost"));
        assertEquals(0, kit.lookups("localhost"));
        // The resolver returns null for this host, so AppHttpDns uses Dns.SYSTEM, which resolves
        // it to a loopback address.
        assertTrue(new AppHttpDns(kit.resolver).lookup("localhost").get(0).isLoopbackAddress());

        // clearCache without renewal: the next lookup queues a fresh query
        HttpDNS.clearCache(host, false);
        assertNull(kit.resolver.lookup(host));
        assertEquals("127.0.0.1", kit.awaitIps(host, "127.0.0.1"));
        // The count rises to 2, which shows the cleared entry was not served.
        assertEquals(2, kit.lookups(host));
    }
}
