/*
 * Looks up shared image values by full key, giving "" for any key it does not hold.
 */
package com.lorlabex.giftstore.data;

import java.util.Map;

import org.json.JSONObject;

/**
 * The store's shared image keys, by "<activity type>_<key>".
 */
public class BaseImgSource {
    private final Map<String, String> keys;

    public BaseImgSource(JSONObject json) {
        keys = ImgSource.parse(json);
    }

    /**
     * Returns "" rather than null for an absent key, so callers can pass the result on without a
     * null check.
     */
    public String get(String key) {
        String value = keys.get(key);
        return value == null ? "" : value;
    }

    /**
     * Each accessor calls get with a full key. For example, this is the key ActivityTabInfo builds
     * for a single_group_sales tab asking for "discount_background".
     */
    public String single_group_sales_discount_background() {
        return get("single_group_sales_discount_background");
    }

    public String single_group_sales_time_hourglass() {
        return get("single_group_sales_time_hourglass");
    }

    public String single_group_sales_button_left() {
        return get("single_group_sales_button_left");
    }

    public String single_group_sales_button_right() {
        return get("single_group_sales_button_right");
    }

    public String single_group_sales_button_bg() {
        return get("single_group_sales_button_bg");
    }
}
