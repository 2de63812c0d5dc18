package com.obterex.sdk.role_management.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A role (a game account, by fpid) bound to the user's account.
 */
public class RoleData {
    private long fpid;
    private String nickName;

    public void parseJson(JSONObject json) throws JSONException {
        fpid = json.getLong("fpid");
        nickName = json.optString("nick_name");
    }

    public long getFpid() {
        return fpid;
    }

    public String getNickName() {
        return nickName;
    }
}
