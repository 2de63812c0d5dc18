package com.obterex.device.fingerprint;

/**
 * Device fingerprint (the guard area writes it in full; this holds what the fpx log agent reads).
 */
public class FPDeviceFinger {
    private static volatile String fpDeviceId;

    public static String getFpDeviceId() {
        return fpDeviceId;
    }
}
