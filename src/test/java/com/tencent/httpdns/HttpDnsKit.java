/*
 * Shared fixture for the httpdns tests. Each test builds one kit and calls start with the
 * resolver-server list. It then looks hosts up through the registered resolver and counts the
 * queries StandInServer saw. start must come first, because it sets the resolver field that
 * lookups and awaitIps use.
 */
package com.tencent.httpdns;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.ktsdk.main.UniSDKShell;
import com.tencent.ktsdk.standin.StandInServer;
import com.tencent.qqlivetv.DnsResolver;
import com.tencent.qqlivetv.DnsResolverRegistry;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;

/**
 * Starts the SDK with no proxy (so HttpDNSInstance sets httpdns up) and with the `httpdnsinfo`
 * preferences naming the resolver servers, plus the stand-in's DNS responder on 127.0.0.1:80.
 */
final class HttpDnsKit {
    final StandInServer server = StandInServer.start();
    DnsResolver resolver;

    void start(String bgpIpList) {
        // The responder must bind port 80, and the assertion fails early when it cannot.
        assertTrue("port 80", server.startDnsResponder());
        // The list is written before init so it is in place when the SDK starts. Several entries
        // are separated by ";", as HttpDnsServerRotationTest passes them.
        prefs().edit().putString("BGPIP_ipList", bgpIpList)
                .putLong("BGPIP_lastUpdateTime", System.currentTimeMillis()).commit();
        // Proxy keys are removed from a copy of the parameters, so the map from server.sdkParams()
        // is left as it was.
        Map<String, String> params = new HashMap<>(server.sdkParams());
        for (String key : new String[]{"proxy_ip", "proxy_port", "proxy_ip_https", "proxy_port_https"}) {
            params.remove(key);
        }
        UniSDKShell.init(RuntimeEnvironment.getApplication(), params);
        resolver = DnsResolverRegistry.get();
        assertNotNull("resolver registered", resolver);
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("httpdnsinfo", Context.MODE_PRIVATE);
    }

    /** The /d?dn= requests the responder saw for the name. */
    int lookups(String name) {
        int n = 0;
        for (StandInServer.SeenRequest r : server.requests("/d")) {
            // Requests without a dn parameter give null, which never equals name, so they are not
            // counted.
            n += name.equals(r.param("dn")) ? 1 : 0;
        }
        return n;
    }

    /** Looks the host up until it yields the expected addresses (10 s at most); returns the last. */
    String awaitIps(String host, String expected) throws InterruptedException {
        String got = null;
        // 200 rounds of 50 ms make the 10 s limit. Returning the last value lets assertEquals show
        // what was seen when the wait ran out.
        for (int i = 0; i < 200 && !expected.equals(got); i++) {
            got = ips(resolver.lookup(host));
            if (!expected.equals(got)) {
                Thread.sleep(50);
            }
        }
        return got;
    }

    static String ips(List<InetAddress> addresses) {
        // null stays null, so a lookup that only queued a query is told apart from an empty list,
        // which gives "". Two addresses give "a;b" in list order.
        if (addresses == null) {
            return null;
        }
        List<String> out = new ArrayList<>();
        for (InetAddress a : addresses) {
            out.add(a.getHostAddress());
        }
        return String.join(";", out);
    }
}
