package com.lorlabex.sdk_community;

import org.json.JSONObject;

/**
 * The game's callback of the community page: {"code","type","message","data"}.
 */
public interface OnCommunityCallback {
    void onCallback(JSONObject json);
}
