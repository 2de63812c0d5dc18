/*
 * Maps each CMS result code and message to the JSON envelope sent to OnCMSCallback.
 */
package com.lorlabex.cms;

import com.lorlabex.tools.JsonUtil;

import org.json.JSONObject;

/**
 * Result codes of the CMS callbacks.
 */
public enum KGCMSError {
    None(0, "ok"),
    InitFailed(1, "cms init failed");

    private final int code;
    private final String message;

    KGCMSError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /** {"code":code,"message":message,"data":data} */
    public JSONObject toJSONObj(JSONObject data) {
        JSONObject result = JsonUtil.put("code", code);
        JsonUtil.put(result, "message", message);
        // Null data becomes an empty object, so "data" is always present in the envelope.
        JsonUtil.put(result, "data", data == null ? new JSONObject() : data);
        return result;
    }
}
