package com.lorlabex.tools.http;

import com.lorlabex.tools.JsonUtil;

import org.json.JSONObject;

public class KGResponse {
    public final int code;
    private final String body;

    public KGResponse(int code, String body) {
        this.code = code;
        this.body = body;
    }

    public int code() {
        return code;
    }

    /** The body text, which says what went wrong for a failed request. */
    public String message() {
        return body;
    }

    public String string() {
        return body;
    }

    public JSONObject toJSONObject() {
        return JsonUtil.buildJSONObject(body);
    }

    @Override
    public String toString() {
        return "KGResponse{code=" + code + ", body=" + body + "}";
    }
}
