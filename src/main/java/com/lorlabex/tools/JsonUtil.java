package com.lorlabex.tools;

import org.json.JSONObject;

public class JsonUtil {
    /** Never null: bad or empty input gives an empty object. */
    public static JSONObject buildJSONObject(String json) {
        try {
            return new JSONObject(json);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    public static JSONObject put(String key, Object value) {
        return put(new JSONObject(), key, value);
    }

    public static JSONObject put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (Exception ignored) {
        }
        return json;
    }
}
