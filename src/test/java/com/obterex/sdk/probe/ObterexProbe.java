/*
 * Test-only module that the SDK drives like any other. It records in its calls list, in order, the
 * config it is initialized with, the user id it is told about, and the start, resume and pause
 * events. It answers the login question from the static loginRequired flag and the helper question
 * from its config. Tests reach the one shared instance through INSTANCE or getInstance, and
 * nothing here clears calls.
 */
package com.obterex.sdk.probe;

import android.os.Bundle;

import com.obterex.sdk.BaseModule;
import com.obterex.sdk.ObterexCallback;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Test-only module "probe": records what ObterexSdk hands it. */
public class ObterexProbe extends BaseModule {
    public static final ObterexProbe INSTANCE = new ObterexProbe();
    public static boolean loginRequired;
    public final List<String> calls = new ArrayList<>();

    public static ObterexProbe getInstance() {
        return INSTANCE;
    }

    @Override
    public void initialize(JSONObject config) {
        moduleConfig = config;
        moduleInitialized = true;
        calls.add("initialize " + config);
    }

    @Override
    public boolean isUserLoginRequired() {
        return loginRequired;
    }

    @Override
    public boolean isHelperEnabled(String helperName) {
        // This is a plain text match on the adapters array. With ["fb","wechat"] the name fb
        // matches, but we does not, because the quotes must surround the whole name. A config
        // without an adapters array makes optJSONArray return null, and this call then throws.
        return moduleConfig.optJSONArray("adapters").toString().contains("\"" + helperName + "\"");
    }

    public void login(Bundle params, ObterexCallback callback) throws Exception {
        callback.onSuccess(new JSONObject().put("social_type", params.getString("social_type")));
    }

    @Override
    public void onUserLogin(String userId) {
        calls.add("login " + userId);
    }

    @Override
    public void onStart() {
        calls.add("start");
    }

    @Override
    public void onResume() {
        calls.add("resume");
    }

    @Override
    public void onPause() {
        calls.add("pause");
    }
}
