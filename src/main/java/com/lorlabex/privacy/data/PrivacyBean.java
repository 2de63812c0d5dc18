package com.lorlabex.privacy.data;

import org.json.JSONObject;

/**
 * One linked document of a privacy config: the text to link in the content and the page it opens.
 */
public class PrivacyBean {
    private final String value;
    private final String link;

    public PrivacyBean(JSONObject json) {
        value = json.optString("value");
        link = json.optString("link");
    }

    public String getValue() {
        return value;
    }

    public String getLink() {
        return link;
    }
}
