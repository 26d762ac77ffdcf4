/*
 * Stand-in for the relocated OkHttp 3 copy the SDK was built against: thin classes with only the
 * members the SDK calls, handing on to com.squareup.okhttp3:okhttp:3.14.9.
 */
package com.ktcp.tencent.okhttp3;

import java.io.IOException;

public final class ResponseBody {
    private final okhttp3.ResponseBody delegate;

    ResponseBody(okhttp3.ResponseBody delegate) {
        this.delegate = delegate;
    }

    public String string() throws IOException {
        return delegate.string();
    }
}
