/*
 * Plain record of one stored account: uid, name, token, level, picture URL, and two flags for
 * keep-login and current. Setters fill it, and toJSONObject writes it to JSON using the field
 * names as keys.
 */
package com.lorlabex.ui.account.user;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A LorlaBex account kept on this device (the LORLABEX_ACCOUNT_INFO cache).
 */
public class LorlaBexUserData {
    private String uid;
    private String name;
    private String token;
    private String level;
    private String pictureUrl;
    private boolean isKeepLogin;
    private boolean isCurrent;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public void setPictureUrl(String pictureUrl) {
        this.pictureUrl = pictureUrl;
    }

    public boolean isCurrent() {
        return isCurrent;
    }

    public void setIsCurrent(boolean isCurrent) {
        this.isCurrent = isCurrent;
    }

    public boolean isKeepLogin() {
        return isKeepLogin;
    }

    public void setIsKeepLogin(boolean isKeepLogin) {
        this.isKeepLogin = isKeepLogin;
    }

    /**
     * Builds a new object on each call. With org.json, putting a null String removes the key, so
     * an unset string field is absent from the output rather than written as null.
     */
    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        // The checked JSONException of put must be caught, but every key here is a non-null
        // literal and the values are strings or booleans, which put accepts.
        try {
            json.put("name", name);
            json.put("token", token);
            json.put("uid", uid);
            json.put("level", level);
            json.put("isKeepLogin", isKeepLogin);
            json.put("isCurrent", isCurrent);
            json.put("pictureUrl", pictureUrl);
        } catch (JSONException e) {
            // plain keys
        }
        return json;
    }
}
