/*
 * Declares the single lookup contract that AppHttpDns consumes. The method declares no checked
 * exception, so a miss is reported by returning null; AppHttpDns still catches runtime exceptions.
 */
package com.tencent.qqlivetv;

import java.net.InetAddress;
import java.util.List;

/**
 * Resolves a host name to addresses outside the system resolver. null (or an empty list) means
 * "no answer here": callers then fall back to the system DNS. HttpDNS's resolver answers null for
 * IP literals, before init, under a system proxy and for a host not yet cached (the first call
 * only queues a lookup).
 */
public interface DnsResolver {
    List<InetAddress> lookup(String hostname);
}
