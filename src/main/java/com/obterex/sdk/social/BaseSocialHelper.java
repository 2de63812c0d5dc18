package com.obterex.sdk.social;

import android.content.Intent;

import com.obterex.sdk.ObterexCallback;

import org.json.JSONObject;

/**
 * A helper of the Social module ("com.obterex.sdk.social.<name>.Obterex<Name>Helper"): one social platform's
 * login and logout.
 */
public abstract class BaseSocialHelper {

    protected JSONObject helperConfig;
    protected boolean helperInitialized = false;

    public boolean isHelperInitialized() {
        return helperInitialized;
    }

    public abstract void initialize(JSONObject config) throws Exception;

    public abstract void logout();

    public abstract boolean isUserLoggedIn();

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    public abstract String getPlatformName();

    /** Signs the player in; the callback gets the SocialUser's JSON ({uid, access_token, name ...}). */
    public abstract void login(ObterexCallback callback);
}
