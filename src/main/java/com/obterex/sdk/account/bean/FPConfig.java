package com.obterex.sdk.account.bean;

import com.obterex.sdk.account.impl.ConstantInternal;

import org.json.JSONObject;

/**
 * The user center's server config (the data of its get_config answer).
 */
public class FPConfig {
    /** ConstantInternal.LoginType: the account the login page asks for. */
    public int defaultLoginType = ConstantInternal.LoginType.KEY_LOGIN_TYPE_EMAIL;

    public void parseFromResponseBodyData(JSONObject data) {
        defaultLoginType = data.optInt("default_login_type", defaultLoginType);
    }
}
