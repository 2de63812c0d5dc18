/*
 * Builds BI event details as JSON and hands them, as text, to the sink registered on FunSdk.
 */
package com.milavia.sdk.base.utils;

import com.milavia.sdk.base.FunSdk;
import com.milavia.sdk.base.interfaces.BIInterface;
import com.milavia.sdk.base.log.FunLog;

import org.json.JSONObject;

/**
 * BI events of the milavia views, handed to the BIInterface set on FunSdk.
 */
public final class FunBiUtils {
    private FunBiUtils() {}

    /**
     * Sends the role_manager event; a null action or fpUid leaves that key out, because putting
     * null removes it.
     */
    public static void clickSwitchRoleManager(String action, String fpUid) {
        JSONObject detail = new JSONObject();
        FunJson.put(detail, "action", action);
        FunJson.put(detail, "fp_uid", fpUid);
        send("role_manager", detail);
    }

    private static void send(String event, JSONObject detail) {
        BIInterface bi = FunSdk.getBiInterface();
        // When no sink is set, the event is logged and dropped rather than throwing.
        if (bi == null) {
            FunLog.w("[FunBiUtils] no BIInterface, dropped {0}", event);
            return;
        }
        bi.onBiCallback(event, detail.toString());
    }
}
