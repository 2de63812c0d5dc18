package com.obterex.sdk.social;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user signed in on a social platform, as the Social module's helpers hand it to the account
 * module ({uid, access_token, name, ...}).
 */
public class SocialUser {
    private final String uid;
    private final String avatarUrl;
    private final String name;
    private final String gender;
    private final String extra;
    private final String accessToken;

    /** extra: the platform's friends info, or the LorlaBex level. */
    public SocialUser(String uid, String avatarUrl, String name, String gender, String extra, String accessToken) {
        this.uid = uid;
        this.avatarUrl = avatarUrl;
        this.name = name;
        this.gender = gender;
        this.extra = extra;
        this.accessToken = accessToken;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("uid", uid);
            json.put("avatar", avatarUrl);
            json.put("name", name);
            json.put("gender", gender);
            json.put("extra", extra);
            json.put("access_token", accessToken);
        } catch (JSONException e) {
            // plain keys
        }
        return json;
    }
}
