package com.lorlabex.tools.http;

import org.json.JSONObject;

/**
 * An HTTP answer: status code (-1 when the request did not get through), message and body.
 */
public class KGResponse {
    private final int code;
    private final String message;
    private final String body;

    public KGResponse(int code, String message, String body) {
        this.code = code;
        this.message = message;
        this.body = body == null ? "" : body;
    }

    public int code() {
        return code;
    }

    public String message() {
        return message;
    }

    public String string() {
        return body;
    }

    /** The body as JSON, or an empty object when it is not JSON. */
    public JSONObject toJSONObject() {
        try {
            return new JSONObject(body);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    @Override
    public String toString() {
        return "KGResponse{code=" + code + ", message=" + message + ", body=" + body + "}";
    }
}
