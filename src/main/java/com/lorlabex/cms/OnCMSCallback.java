package com.lorlabex.cms;

import org.json.JSONObject;

/**
 * The game's listener of the CMS: every result comes as {"code","message","data":{"type":...}}.
 */
public interface OnCMSCallback {
    void onCMSCallback(JSONObject result);
}
