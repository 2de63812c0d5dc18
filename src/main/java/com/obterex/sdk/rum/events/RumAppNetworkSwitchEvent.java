/*
 * Records a change of network type as a RUM event whose detail holds the previous and the new
 * network names.
 */
package com.obterex.sdk.rum.events;

import com.lorlabex.tools.KGLog;

import org.json.JSONException;

public class RumAppNetworkSwitchEvent extends RumBaseEvent {
    public RumAppNetworkSwitchEvent(String lastNetwork, String network) {
        super("network_switch");
        // A failed put is only logged, and the event keeps whatever detail was already added.
        try {
            detail.put("last_network", lastNetwork);
            detail.put("network", network);
        } catch (JSONException e) {
            KGLog.w("RumAppNetworkSwitchEvent", "put detail failed", e);
        }
    }
}
