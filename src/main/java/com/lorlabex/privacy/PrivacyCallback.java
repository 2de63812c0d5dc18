package com.lorlabex.privacy;

/**
 * The game's callback for every privacy result: a JSON string {"code":...,"message":...}.
 */
public interface PrivacyCallback {
    void onPrivacyCallback(String json);
}
