/*
 * Puts a server that always answers 503 first in the resolver list and a working one second. The
 * first host's query hits the failing server once and is then answered by the working one. The
 * second host's query goes straight to the working server, so the failing server's request count
 * stays at 1.
 */
package com.tencent.httpdns;

import static org.junit.Assert.assertEquals;

import java.net.InetAddress;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A failing resolver server is skipped, and later lookups start at the one that answered. */
@RunWith(RobolectricTestRunner.class)
public class HttpDnsServerRotationTest {
    private final HttpDnsKit kit = new HttpDnsKit();
    private final MockWebServer failing = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        failing.shutdown();
        kit.server.shutdown();
    }

    @Test
    public void failedServerIsRotatedAwayFrom() throws Exception {
        failing.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setResponseCode(503);
            }
        });
        // Listens on the address named first in the list, on port 80 like the working responder.
        failing.start(InetAddress.getByName("127.0.0.2"), 80);
        kit.start("127.0.0.2;127.0.0.1");

        assertEquals("127.0.0.1", kit.awaitIps("ott.video.qq.com", "127.0.0.1"));
        assertEquals(1, failing.getRequestCount());
        assertEquals(1, kit.lookups("ott.video.qq.com"));

        assertEquals("127.0.0.1", kit.awaitIps("log.gtimg.cn", "127.0.0.1"));
        // The count is unchanged, so the second lookup did not try the failing server again.
        assertEquals(1, failing.getRequestCount());
        assertEquals(1, kit.lookups("log.gtimg.cn"));
    }
}
