/*
 * Stand-in for the relocated OkHttp 3 copy the SDK was built against: thin classes with only the
 * members the SDK calls, handing on to com.squareup.okhttp3:okhttp:3.14.9.
 */
package com.ktcp.tencent.okhttp3;

import java.io.IOException;
import java.net.Proxy;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class OkHttpClient {
    private final okhttp3.OkHttpClient delegate;

    private OkHttpClient(okhttp3.OkHttpClient delegate) {
        this.delegate = delegate;
    }

    public Call newCall(Request request) {
        final okhttp3.Call call = delegate.newCall(request.delegate);
        return new Call() {
            @Override
            public Response execute() throws IOException {
                return new Response(call.execute());
            }
        };
    }

    public static class Builder {
        private final okhttp3.OkHttpClient.Builder delegate = new okhttp3.OkHttpClient.Builder();

        public Builder proxy(Proxy proxy) {
            delegate.proxy(proxy);
            return this;
        }

        /**
         * Hands on to the two-argument form with the platform's default trust manager (OkHttp's
         * one-argument form throws on JDK 9+).
         */
        public Builder sslSocketFactory(SSLSocketFactory factory) {
            // The trust manager passed on is always the platform default, whatever trust the
            // factory was built with, whereas OkHttp's one-argument form reads the trust manager
            // out of the given factory itself.
            delegate.sslSocketFactory(factory, defaultTrustManager());
            return this;
        }

        public Builder hostnameVerifier(HostnameVerifier verifier) {
            delegate.hostnameVerifier(verifier);
            return this;
        }

        public Builder connectTimeout(long timeout, TimeUnit unit) {
            delegate.connectTimeout(timeout, unit);
            return this;
        }

        public Builder readTimeout(long timeout, TimeUnit unit) {
            delegate.readTimeout(timeout, unit);
            return this;
        }

        public Builder writeTimeout(long timeout, TimeUnit unit) {
            delegate.writeTimeout(timeout, unit);
            return this;
        }

        public Builder dns(final Dns dns) {
            delegate.dns(dns::lookup);
            return this;
        }

        public OkHttpClient build() {
            return new OkHttpClient(delegate.build());
        }

        private static X509TrustManager defaultTrustManager() {
            try {
                TrustManagerFactory factory = TrustManagerFactory.getInstance(
                        TrustManagerFactory.getDefaultAlgorithm());
                factory.init((KeyStore) null);
                for (TrustManager manager : factory.getTrustManagers()) {
                    if (manager instanceof X509TrustManager) {
                        return (X509TrustManager) manager;
                    }
                }
            } catch (GeneralSecurityException e) {
                throw new AssertionError(e);
            }
            throw new AssertionError("no X509TrustManager");
        }
    }
}
