/*
 * Stand-in for the vendor's Volley fork: the SSL socket factory of its http stack, here the
 * platform default. A failure is signalled with AssertionError, as the SDK expects.
 */
package com.ktcp.tencent.volley.toolbox;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class HurlStackSslSocketFactory {

    public static SSLSocketFactory getSslSocketFactory() {
        try {
            return SSLContext.getDefault().getSocketFactory();
        } catch (NoSuchAlgorithmException e) {
            throw new AssertionError(e);
        }
    }
}
