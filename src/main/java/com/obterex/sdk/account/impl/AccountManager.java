package com.obterex.sdk.account.impl;

import com.milavia.sdk.base.FunSdk;
import com.milavia.sdk.base.utils.FunJson;
import com.milavia.sdk.base.utils.FunSPref;
import com.obterex.sdk.account.bean.FPUser;
import com.obterex.sdk.account.impl.ConstantInternal.Shared;

import org.json.JSONObject;

/**
 * Holds the user signed in to the user center, kept in shared preferences (LOGIN_CURRENT_SP) so that
 * a later launch can log in with its session.
 */
public class AccountManager {
    private static AccountManager instance;
    private FPUser fpUser;

    public static AccountManager getInstance() {
        if (instance == null) {
            instance = new AccountManager();
        }
        return instance;
    }

    /** Null when no one is signed in. */
    public FPUser getFpUser() {
        if (fpUser == null) {
            JSONObject json = FunJson.toJObject(FunSPref.getStr(FunSdk.getAppContext(), Shared.LOGIN_CURRENT_SP));
            if (json.length() > 0) {
                fpUser = parseUser(json);
            }
        }
        return fpUser;
    }

    /** Null signs the user out. */
    public void setFpUser(FPUser user) {
        fpUser = user;
        JSONObject json = new JSONObject();
        if (user != null) {
            FunJson.put(json, "uid", user.fpUid);
            FunJson.put(json, "session_key", user.sessionKey);
            FunJson.put(json, "name", user.displayName);
        }
        FunSPref.putStr(FunSdk.getAppContext(), Shared.LOGIN_CURRENT_SP, json.toString());
    }

    /** A user of the server's answer or of the stored JSON: {uid, session_key, name}. */
    static FPUser parseUser(JSONObject json) {
        FPUser user = new FPUser();
        user.fpUid = FunJson.optLong(json, "uid");
        user.sessionKey = FunJson.optString(json, "session_key");
        user.displayName = FunJson.optString(json, "name");
        return user;
    }
}
