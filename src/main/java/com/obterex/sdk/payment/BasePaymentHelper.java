package com.obterex.sdk.payment;

import android.content.Intent;

import com.obterex.sdk.BaseModule;

import org.json.JSONObject;

/**
 * A payment adapter that ObterexPayment builds by name (com.obterex.sdk.payment.<name>.Obterex<Name>Helper)
 * and hands the game's lifecycle to; the lifecycle methods do nothing unless a helper needs them. A helper is
 * also a module (ObterexSdk.getFPIapModule gives the fpiap helper as one).
 */
public abstract class BasePaymentHelper extends BaseModule {

    protected JSONObject helperConfig;
    protected boolean helperInitialized;

    public boolean isHelperInitialized() {
        return helperInitialized;
    }

    public abstract void initialize(JSONObject config) throws Exception;

    public abstract boolean canMakePurchases();

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onUserLogin(String uid) {
    }

    public void onUserLogout() {
    }
}
