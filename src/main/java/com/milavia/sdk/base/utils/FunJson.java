/*
 * Parsing, optional reads and puts over org.json, each returning a default in place of an
 * exception.
 */
package com.milavia.sdk.base.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON helpers that never throw: a bad or null text gives an empty object, a null object reads as
 * empty.
 */
public final class FunJson {
    private FunJson() {}

    public static JSONObject toJObject(String text) {
        if (text != null) {
            try {
                return new JSONObject(text);
            } catch (JSONException ignored) {
            }
        }
        return new JSONObject();
    }

    public static JSONObject optJObject(JSONObject json, String key) {
        return json == null ? null : json.optJSONObject(key);
    }

    public static String optString(JSONObject json, String key) {
        return optString(json, key, "");
    }

    public static String optString(JSONObject json, String key, String def) {
        // A missing key or a JSON null gives def, so reading "a" from {"a":null} returns "" rather
        // than null converted to text.
        return json == null || !json.has(key) || json.isNull(key) ? def : json.optString(key, def);
    }

    public static long optLong(JSONObject json, String key) {
        // A null object reads as 0; so does a missing or non-numeric key, through optLong.
        return json == null ? 0L : json.optLong(key);
    }

    /**
     * Returns the same object for chaining; a null value removes the key.
     */
    public static JSONObject put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException ignored) {
        }
        return json;
    }
}
