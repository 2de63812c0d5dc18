/*
 * Immutable result of running a FunRequest; FunHttpHelper builds it through Builder, and the
 * request's interceptor may replace it. When there is no body, the body helpers return defaults:
 * an empty JSON object, length 0, a null type and an empty byte array.
 */
package com.milavia.sdk.base.http;

import com.milavia.sdk.base.http.interfaces.IFunResponseBody;
import com.milavia.sdk.base.utils.FunJson;

/**
 * An answer to a FunRequest: status (-1 when none came), message and body.
 */
public final class FunResponse {
    private final FunRequest request;
    private final int httpCode;
    private final String msg;
    private final IFunResponseBody body;

    private FunResponse(Builder builder) {
        request = builder.request;
        httpCode = builder.httpCode;
        msg = builder.msg;
        body = builder.body;
    }

    public FunRequest request() {
        return request;
    }

    public int httpCode() {
        return httpCode;
    }

    public String msg() {
        return msg;
    }

    public IFunResponseBody body() {
        return body;
    }

    /** The body as a JSON object; empty when there is none or it is not JSON. */
    public org.json.JSONObject bodyJson() {
        // No body, or a body whose text is not valid JSON, yields a new empty object through
        // FunJson.toJObject, so the caller never sees a parse exception.
        return FunJson.toJObject(body == null ? null : body.string());
    }

    public long bodyContentLength() {
        return body == null ? 0 : body.contentLength();
    }

    public String bodyContentType() {
        return body == null ? null : body.contentType();
    }

    public byte[] bodyBytes() {
        // Returns a new empty array on each call when there is no body; otherwise returns whatever
        // body.bytes() gives.
        return body == null ? new byte[0] : body.bytes();
    }

    public static final class Builder {
        private FunRequest request;
        /**
         * Stays 0 unless set; FunHttpHelper always sets either the real status or -1.
         */
        private int httpCode;
        private String msg;
        private IFunResponseBody body;

        public Builder request(FunRequest request) {
            this.request = request;
            return this;
        }

        public Builder httpCode(int httpCode) {
            this.httpCode = httpCode;
            return this;
        }

        public Builder msg(String msg) {
            this.msg = msg;
            return this;
        }

        public Builder body(IFunResponseBody body) {
            this.body = body;
            return this;
        }

        public FunResponse build() {
            return new FunResponse(this);
        }
    }
}
