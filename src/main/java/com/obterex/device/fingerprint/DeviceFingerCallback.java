package com.obterex.device.fingerprint;

/**
 * Results of FPDeviceFinger.initDeviceFinger: the device id at once, then the token from the
 * fingerprint server, or the error that kept it.
 */
public interface DeviceFingerCallback {
    void onError(String error);

    void onDeviceId(String deviceId);

    void onDeviceToken(String deviceToken);
}
