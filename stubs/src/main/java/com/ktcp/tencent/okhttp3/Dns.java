/*
 * Stand-in for the relocated OkHttp 3 copy the SDK was built against: thin classes with only the
 * members the SDK calls, handing on to com.squareup.okhttp3:okhttp:3.14.9.
 */
package com.ktcp.tencent.okhttp3;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

public interface Dns {
    /**
     * The system's resolver.
     */
    Dns SYSTEM = new Dns() {
        @Override
        public List<InetAddress> lookup(String hostname) throws UnknownHostException {
            return okhttp3.Dns.SYSTEM.lookup(hostname);
        }
    };

    List<InetAddress> lookup(String hostname) throws UnknownHostException;
}
