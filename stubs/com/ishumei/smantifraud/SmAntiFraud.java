/*
 * Stand-in for the anti-fraud service (com.ishumei.smantifraud, an outside service's AAR that can't be
 * had here). It needs no init, as the guard gives it none: getDeviceId answers one id made for this
 * process, and track prints and keeps each event as {eventId, viewId} in `events` (tests read it).
 */
package com.ishumei.smantifraud;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class SmAntiFraud {
    public interface IDeviceIdCallback {
        void onResult(String deviceId);
    }

    private static final String DEVICE_ID = "SM" + UUID.randomUUID().toString().replace("-", "");
    public static final List<String[]> events = new CopyOnWriteArrayList<>();

    public static void getDeviceId(IDeviceIdCallback callback) {
        callback.onResult(DEVICE_ID);
    }

    public static void track(String eventId, String viewId, Map<String, Object> extra) {
        events.add(new String[]{eventId, viewId});
        System.out.println("SmAntiFraud.track " + eventId + " " + viewId);
    }
}
