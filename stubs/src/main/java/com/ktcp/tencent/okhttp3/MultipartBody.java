/*
 * Stand-in for the relocated OkHttp 3 copy the SDK was built against: thin classes with only the
 * members the SDK calls, handing on to com.squareup.okhttp3:okhttp:3.14.9.
 */
package com.ktcp.tencent.okhttp3;

public final class MultipartBody extends RequestBody {
    public static final MediaType FORM = MediaType.parse("multipart/form-data");

    private MultipartBody(okhttp3.MultipartBody delegate) {
        super(delegate);
    }

    public static final class Builder {
        private final okhttp3.MultipartBody.Builder delegate = new okhttp3.MultipartBody.Builder();

        public Builder setType(MediaType type) {
            delegate.setType(type.delegate);
            return this;
        }

        public Builder addFormDataPart(String name, String filename, RequestBody body) {
            delegate.addFormDataPart(name, filename, body.delegate);
            return this;
        }

        public MultipartBody build() {
            return new MultipartBody(delegate.build());
        }
    }
}
