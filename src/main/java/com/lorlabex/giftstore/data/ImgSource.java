/*
 * Copies each key of an img_source JSON object into a map as a string, and gives an empty map for
 * null, so callers never receive null.
 */
package com.lorlabex.giftstore.data;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Image keys by name, read from an "img_source" object.
 */
final class ImgSource {
    private ImgSource() {
    }

    static Map<String, String> parse(JSONObject json) {
        Map<String, String> keys = new HashMap<>();
        if (json == null) return keys;
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            String name = it.next();
            keys.put(name, json.optString(name));
        }
        return keys;
    }
}
