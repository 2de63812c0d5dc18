/*
 * Loads a social-login helper for each name in a config's adapters array and keeps the helpers
 * keyed by lower-case name. Each helper class is found by reflection from its name and is
 * initialized with the config object stored under that same name. A helper that fails is logged
 * and skipped, and the remaining adapters are still loaded. login and logout pick a helper by the
 * social_type in the request bundle, and onActivityResult passes each result to all stored
 * helpers.
 */
package com.obterex.sdk.social;

import android.content.Intent;
import android.os.Bundle;

import com.obterex.sdk.BaseModule;
import com.obterex.sdk.ObterexCallback;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.utils.ReflectionUtils;
import com.lorlabex.tools.KGLog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The Social module ("social"): the account module's social logins, binds and logouts reach it by
 * ObterexSdk.callApi("Social.login" ...). Like the payment module, it builds one helper per adapter.
 */
public class ObterexSocial extends BaseModule {

    private static final String LOG_TAG = ObterexSocial.class.getSimpleName();

    private static final ObterexSocial instance = new ObterexSocial();

    private final Map<String, BaseSocialHelper> socialHelpers = new HashMap<>();

    public static ObterexSocial getInstance() {
        return instance;
    }

    @Override
    public void initialize(JSONObject config) throws Exception {
        KGLog.i(LOG_TAG, "[ObterexSocial]initialize==> config: " + config.toString());
        // moduleInitialized is set to true once initHelpers returns, and initHelpers returns even
        // when every adapter fails.
        initHelpers(config);
        moduleConfig = config;
        moduleInitialized = true;
    }

    /** The per-channel social config that ObterexSdk.setGamePackageChannel loads: its helpers join too. */
    public void initShareSDK(JSONObject config) {
        KGLog.i(LOG_TAG, "[ObterexSocial]initShareSDK==> config: " + config.toString());
        // Adds helpers to the same map, and put replaces any helper already stored under the same
        // name.
        initHelpers(config);
    }

    private void initHelpers(JSONObject config) {
        JSONArray adapters = config.optJSONArray("adapters");
        // A missing adapters array adds nothing.
        for (int i = 0; adapters != null && i < adapters.length(); i++) {
            // Lower-casing the name here and in lookups makes names case-insensitive. For example,
            // "Facebook" and "facebook" reach the same entry.
            String helperName = adapters.optString(i).toLowerCase();
            try {
                BaseSocialHelper helper = getHelper(helperName);
                // getJSONObject throws when the adapter has no config object of its own, so the
                // catch skips that adapter. An empty name also fails in getHelper and is skipped
                // the same way.
                helper.initialize(config.getJSONObject(helperName));
                socialHelpers.put(helperName, helper);
            } catch (Throwable e) {
                KGLog.e(LOG_TAG, "Social adapter " + helperName + " config error, please check !!!", e);
            }
        }
        KGLog.i(LOG_TAG, "Enabled helpers: " + socialHelpers.keySet());
    }

    private BaseSocialHelper getHelper(String helperName) throws Exception {
        // "wechat" -> com.obterex.sdk.social.wechat.ObterexWechatHelper
        String className = String.format("com.obterex.sdk.social.%s.Obterex%c%sHelper",
                helperName, Character.toUpperCase(helperName.charAt(0)), helperName.substring(1));
        // Any failure here, or a null result that then fails on initialize, ends in the caller's
        // catch, which skips the adapter.
        return (BaseSocialHelper) ReflectionUtils.invokeStaticMethod(className, "getInstance", null);
    }

    @Override
    public boolean isHelperEnabled(String helperName) {
        return socialHelpers.containsKey(helperName.toLowerCase());
    }

    /** params: social_type, an ObterexAccountType name such as "WeChat". */
    public void login(Bundle params, ObterexCallback callback) {
        BaseSocialHelper helper = helperOf(params);
        // An unknown or missing social_type fails at once with BadPlatformType and never reaches a
        // helper.
        if (helper == null) {
            callback.onError(ObterexError.BadPlatformType);
            return;
        }
        helper.login(callback);
    }

    public void logout(Bundle params) {
        BaseSocialHelper helper = helperOf(params);
        // When no helper matches, logout does nothing.
        if (helper != null) {
            helper.logout();
        }
    }

    private BaseSocialHelper helperOf(Bundle params) {
        String socialType = params == null ? null : params.getString("social_type");
        return socialType == null ? null : socialHelpers.get(socialType.toLowerCase());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (BaseSocialHelper helper : socialHelpers.values()) {
            helper.onActivityResult(requestCode, resultCode, data);
        }
    }
}
