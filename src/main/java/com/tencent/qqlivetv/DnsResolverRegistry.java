/*
 * A process-wide static slot for a DnsResolver: the last register call wins, and register(null)
 * clears it.
 */
package com.tencent.qqlivetv;

/**
 * Holds the one resolver HttpDNS.initOkHttpDnsResolver registers (only when the native hooks are
 * not used). get() returns null until then.
 */
public class DnsResolverRegistry {
    /**
     * Declared volatile so a resolver registered on one thread is seen by get() on another without
     * locking.
     */
    private static volatile DnsResolver sResolver;

    public static void register(DnsResolver resolver) {
        sResolver = resolver;
    }

    public static DnsResolver get() {
        return sResolver;
    }
}
