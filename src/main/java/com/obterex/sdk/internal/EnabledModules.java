/*
 * Keeps the installed modules keyed by name in insertion order, and passes each user, payment,
 * lifecycle and install-referrer event to all of them in that order. Putting a module under a name
 * that is already present replaces the old module but keeps its original position, as
 * LinkedHashMap does.
 */
package com.obterex.sdk.internal;

import android.content.Context;
import android.content.Intent;

import com.obterex.sdk.BaseModule;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The modules that are installed, by name, in install order; each call is handed to every one of them.
 */
public class EnabledModules extends LinkedHashMap<String, BaseModule> {

    /**
     * Loops over a snapshot copy, so a module that adds or removes modules during a call causes no
     * ConcurrentModificationException. Such changes take effect from the next call.
     */
    private Iterable<BaseModule> modules() {
        return new ArrayList<>(values());
    }

    public void onNewUser(String userId) {
        // Nothing catches here, so a module that throws stops the loop and the modules after it
        // miss the event.
        for (BaseModule module : modules()) module.onNewUser(userId);
    }

    public void onUserLogin(String userId) {
        for (BaseModule module : modules()) module.onUserLogin(userId);
    }

    public void onUserLogout() {
        for (BaseModule module : modules()) module.onUserLogout();
    }

    public void onUserInfoUpdate(Map<String, String> userInfo) {
        for (BaseModule module : modules()) module.onUserInfoUpdate(userInfo);
    }

    public void onUserInfoUpdate(JSONObject userInfo) {
        for (BaseModule module : modules()) module.onUserInfoUpdate(userInfo);
    }

    public void onPayment(String orderId, String productId, String currency, JSONObject extra) {
        for (BaseModule module : modules()) module.onPayment(orderId, productId, currency, extra);
    }

    public void onStart() {
        for (BaseModule module : modules()) module.onStart();
    }

    public void onResume() {
        for (BaseModule module : modules()) module.onResume();
    }

    public void onPause() {
        for (BaseModule module : modules()) module.onPause();
    }

    public void onStop() {
        for (BaseModule module : modules()) module.onStop();
    }

    public void onDestroy() {
        for (BaseModule module : modules()) module.onDestroy();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (BaseModule module : modules()) module.onActivityResult(requestCode, resultCode, data);
    }

    public void onInstallReferrerReceiver(Context context, Intent intent) {
        for (BaseModule module : modules()) module.onInstallReferrerReceiver(context, intent);
    }
}
