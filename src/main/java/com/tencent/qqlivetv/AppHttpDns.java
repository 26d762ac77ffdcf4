/*
 * Adapts a DnsResolver to OkHttp's Dns interface, trying the resolver first and the system
 * resolver second on each lookup. The resolver is fixed at construction and may be null, in which
 * case every lookup goes to Dns.SYSTEM.
 */
package com.tencent.qqlivetv;

import com.ktcp.tencent.okhttp3.Dns;
import com.tencent.ktsdk.common.log.TVCommonLog;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

/**
 * OkHttp Dns over a DnsResolver. OkHttp needs a non-empty list, so whenever the resolver gives
 * nothing (null, empty or an exception, as on the first lookup of every host) the system DNS
 * answers instead.
 */
public class AppHttpDns implements Dns {
    private static final String TAG = "AppHttpDns";
    private final DnsResolver resolver;

    public AppHttpDns(DnsResolver resolver) {
        this.resolver = resolver;
    }

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        // A null host fails at once with the UnknownHostException that Dns.lookup declares, before
        // the resolver is asked.
        if (hostname == null) {
            throw new UnknownHostException("hostname == null");
        }
        if (resolver != null) {
            try {
                List<InetAddress> addresses = resolver.lookup(hostname);
                if (addresses != null && !addresses.isEmpty()) {
                    return addresses;
                }
            } catch (Exception e) {
                // Any exception from the resolver is logged and swallowed, so the call falls
                // through to the system lookup instead of failing.
                TVCommonLog.w(TAG, "resolver failed, host: " + hostname + ", " + e);
            }
        }
        // Dns.SYSTEM throws UnknownHostException itself when the system resolver has no answer.
        return Dns.SYSTEM.lookup(hostname);
    }
}
