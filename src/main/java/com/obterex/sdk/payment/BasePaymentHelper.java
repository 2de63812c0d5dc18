package com.obterex.sdk.payment;

import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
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
    /** The store client of a helper that sells through Google Play, and whether it is connected. */
    protected BillingClient mBillingClient;
    protected boolean isBindSuccess = false;

    public boolean isHelperInitialized() {
        return helperInitialized;
    }

    @Override
    public boolean isModuleInitialized() {
        return helperInitialized;
    }

    public abstract void initialize(JSONObject config) throws Exception;

    public abstract boolean canMakePurchases();

    private void connect(final Runnable runnable) {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // This flag is cleared by a disconnect, so the next execute reconnects before
                    // running its task.
                    isBindSuccess = true;
                    if (runnable != null)
                        runnable.run();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                isBindSuccess = false;
            }
        });
    }


    /**
     * If the client is bound, the task runs now. Otherwise it runs only after a setup that returns
     * OK. If setup fails, the task is not run and no delegate callback is made.
     */
    protected void execute(Runnable runnable) {
        if (isBindSuccess) {
            runnable.run();
        } else {
            connect(runnable);
        }
    }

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
