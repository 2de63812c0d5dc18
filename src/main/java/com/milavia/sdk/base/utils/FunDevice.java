/*
 * Returns a device id: the system ANDROID_ID when it is present, otherwise a random UUID stored in
 * preferences the first time it is needed.
 */
package com.milavia.sdk.base.utils;

import android.provider.Settings;

import com.milavia.sdk.base.FunSdk;

import java.util.UUID;

/**
 * The device id the milavia modules send: ANDROID_ID, or a random id kept once made.
 */
public final class FunDevice {
    private static final String KEY_DEVICE_ID = "fun_device_id";

    private FunDevice() {}

    public static String getDeviceId() {
        String id = Settings.Secure.getString(FunSdk.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id == null || id.isEmpty()) {
            id = FunSPref.getStr(FunSdk.getAppContext(), KEY_DEVICE_ID);
            // A new UUID is made only when no stored value exists; once saved, later calls return
            // the same one.
            if (id == null) {
                id = UUID.randomUUID().toString();
                FunSPref.putStr(FunSdk.getAppContext(), KEY_DEVICE_ID, id);
            }
        }
        return id;
    }
}
