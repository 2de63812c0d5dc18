package com.lorlabex.cms;

import org.json.JSONObject;

/**
 * A tab of the gift window: its title, the page path under the CMS base URL and its red dot.
 */
public class TabInfo {
    private final String title;
    private final String path;
    private boolean hasRedDot;

    public TabInfo(JSONObject json) {
        title = json.optString("title");
        path = json.optString("path");
        hasRedDot = json.optBoolean("red_dot");
    }

    public String getTitle() {
        return title;
    }

    public String getPath() {
        return path;
    }

    public boolean hasRedDot() {
        return hasRedDot;
    }

    public void setHasRedDot(boolean hasRedDot) {
        this.hasRedDot = hasRedDot;
    }
}
