package com.lorlabex.tools;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

public class JsonUtil {

    /** Puts value (a plain put; null removes the key) into target, a new object when target is null; returns it. */
    public static JSONObject put(JSONObject target, String key, Object value) {
        if (target == null) {
            target = new JSONObject();
        }
        try {
            target.put(key, value);
        } catch (JSONException e) {
            KGLog.w("JsonUtil", "put failed: " + key, e);
        }
        return target;
    }

    public static JSONObject put(String key, Object value) {
        return put(new JSONObject(), key, value);
    }

    /** {"type": type} */
    public static JSONObject putType(String type) {
        return put("type", type);
    }

    /** The object that the text holds; an empty object for null or bad text. */
    public static JSONObject buildJSONObject(String json) {
        if (json != null) {
            try {
                return new JSONObject(json);
            } catch (JSONException e) {
                KGLog.w("JsonUtil", "not a JSON object: " + json);
            }
        }
        return new JSONObject();
    }

    public static HashMap<String, String> toMap(JSONObject json) {
        HashMap<String, String> map = new HashMap<>();
        if (json != null) {
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, json.optString(key));
            }
        }
        return map;
    }
}
