/*
 * Keeps one application-wide receiver for connectivity broadcasts and reports to ObterexRum only
 * when the coarse network type changes. initialize registers the receiver once and seeds the last
 * type from the current network, so the first broadcast does not report a change that did not
 * happen. onReceive then compares each new type with the stored one and updates it before
 * reporting.
 */
package com.obterex.sdk.rum;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lorlabex.tools.KGLog;

/**
 * Watches connectivity changes and reports each switch of network type ("wifi", "mobile", "ethernet",
 * "other", "none") to ObterexRum.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = NetworkChangeReceiver.class.getSimpleName();
    private static NetworkChangeReceiver receiver;
    private String lastNetwork;

    public static synchronized void initialize(Context context) {
        // A second call or a null context does nothing, so at most one receiver is registered per
        // process.
        if (receiver != null || context == null) {
            return;
        }
        // Registering on the application context ties the receiver to the app rather than to one
        // activity.
        Context app = context.getApplicationContext();
        receiver = new NetworkChangeReceiver();
        receiver.lastNetwork = getNetworkType(app);
        app.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        KGLog.i(LOG_TAG, "network receiver registered, network: " + receiver.lastNetwork);
    }

    static String getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // No active network, or an active network that is not connected, both count as "none".
        if (info == null || !info.isConnected()) {
            return "none";
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return "wifi";
            case ConnectivityManager.TYPE_MOBILE:
                return "mobile";
            case ConnectivityManager.TYPE_ETHERNET:
                return "ethernet";
            default:
                return "other";
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String network = getNetworkType(context);
        // For example, a change from wifi to no connection reports ("wifi", "none"). A repeat
        // broadcast of the same type reports nothing.
        if (!network.equals(lastNetwork)) {
            String last = lastNetwork;
            lastNetwork = network;
            ObterexRum.getInstance().onNetworkChange(last, network);
        }
    }
}
