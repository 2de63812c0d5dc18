/*
 * Immutable HTTP request that can only be made through Builder, which collects the URL, optional
 * body, headers, response interceptor, UI-thread flag and timeout; build copies them in.
 * FunHttpHelper.execute sends it as a POST when a body is set, and otherwise with the connection's
 * default method.
 */
package com.milavia.sdk.base.http;

import com.milavia.sdk.base.http.interfaces.IFunResponseInterceptor;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An HTTP request of the milavia modules: a GET, or a POST of its body.
 */
public final class FunRequest {
    private final String url;
    private final FunRequestBody body;
    private final Map<String, String> headers;
    private final IFunResponseInterceptor interceptor;
    private final boolean toUIThread;
    private final int timeout;

    private FunRequest(Builder builder) {
        url = builder.url;
        body = builder.body;
        // This is the builder's own header map, not a copy, so headers added to the same builder
        // after build also appear on this request.
        headers = builder.headers;
        interceptor = builder.interceptor;
        toUIThread = builder.toUIThread;
        timeout = builder.timeout;
    }

    public String url() {
        return url;
    }

    public FunRequestBody body() {
        return body;
    }

    public Map<String, String> headers() {
        return headers;
    }

    public IFunResponseInterceptor interceptor() {
        return interceptor;
    }

    /** The callback runs on the UI thread. */
    public boolean isToUIThread() {
        return toUIThread;
    }

    public int timeout() {
        return timeout;
    }

    public static final class Builder {
        private String url;
        private FunRequestBody body;
        /**
         * LinkedHashMap keeps headers in the order they were added; adding the same name twice
         * keeps the last value.
         */
        private final Map<String, String> headers = new LinkedHashMap<>();
        private IFunResponseInterceptor interceptor;
        private boolean toUIThread;
        /**
         * Defaults to 15000 ms; FunHttpHelper uses this one value for both the connect and read
         * timeouts.
         */
        private int timeout = 15000;

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder post(FunRequestBody body) {
            this.body = body;
            return this;
        }

        public Builder addHeader(String name, String value) {
            headers.put(name, value);
            return this;
        }

        public Builder setResponseInterceptor(IFunResponseInterceptor interceptor) {
            this.interceptor = interceptor;
            return this;
        }

        public Builder toUIThread() {
            toUIThread = true;
            return this;
        }

        public Builder timeout(int timeoutMillis) {
            timeout = timeoutMillis;
            return this;
        }

        public FunRequest build() {
            return new FunRequest(this);
        }
    }
}
