package com.obterex.sdk;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

import java.util.Map;

/**
 * A module that ObterexSdk.install finds by name ("com.obterex.sdk.<name>.Obterex<Name>"), initialises with
 * its part of the config and tells of every user and lifecycle event.
 */
public abstract class BaseModule {

    protected JSONObject moduleConfig;
    protected boolean moduleInitialized = false;

    public boolean isModuleInitialized() {
        return moduleInitialized;
    }

    public abstract void initialize(JSONObject config) throws Exception;

    /** A module that needs a user is kept pending until logNewUser/logUserLogin. */
    public boolean isUserLoginRequired() {
        return false;
    }

    public boolean isHelperEnabled(String helperName) {
        return false;
    }

    public void onNewUser(String userId) {
    }

    public void onUserLogin(String userId) {
    }

    public void onUserLogout() {
    }

    public void onUserInfoUpdate(Map<String, String> userInfo) {
    }

    public void onUserInfoUpdate(JSONObject userInfo) {
    }

    public void onPayment(String orderId, String productId, String currency, JSONObject extra) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onInstallReferrerReceiver(Context context, Intent intent) {
    }
}
