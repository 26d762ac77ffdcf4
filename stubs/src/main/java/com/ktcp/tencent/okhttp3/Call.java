/*
 * Stand-in for the relocated OkHttp 3 copy the SDK was built against: thin classes with only the
 * members the SDK calls, handing on to com.squareup.okhttp3:okhttp:3.14.9.
 */
package com.ktcp.tencent.okhttp3;

import java.io.IOException;

/**
 * OkHttp's Call also offers enqueue, cancel, request and clone; only the blocking execute exists
 * here.
 */
public interface Call {
    Response execute() throws IOException;
}
