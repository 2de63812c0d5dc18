package com.lorlabex.cms;

import org.json.JSONObject;

/**
 * One activity or personalized gift entry of the CMS init answer: the window it opens in and its
 * page.
 */
public class KGCmsInfo {
    public final String windowId;
    public final String url;
    public final String title;

    public KGCmsInfo(JSONObject json) {
        windowId = json.optString("window_id");
        url = json.optString("url");
        title = json.optString("title");
    }
}
