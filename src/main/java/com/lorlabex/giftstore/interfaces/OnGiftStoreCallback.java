package com.lorlabex.giftstore.interfaces;

import org.json.JSONObject;

/**
 * The game's listener of the store: {"code":0,"message":"ok","data":{"type":..., ...}}.
 */
public interface OnGiftStoreCallback {
    void onGiftStoreCallback(JSONObject result);
}
