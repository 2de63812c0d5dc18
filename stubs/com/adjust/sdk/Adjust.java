/*
 * Stand-in for the Adjust attribution SDK (an outside service): it keeps the config it was started
 * with and each event tracked after that, prints them, and gives the device an adid once started.
 */
package com.adjust.sdk;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class Adjust {
    public static AdjustConfig config;
    public static String adid;
    /** Every event token tracked after onCreate. */
    public static final List<String> events = new CopyOnWriteArrayList<>();

    public static void onCreate(AdjustConfig adjustConfig) {
        config = adjustConfig;
        if (adid == null) {
            adid = UUID.randomUUID().toString().replace("-", "");
        }
        System.out.println("Adjust onCreate appToken=" + adjustConfig.appToken + " environment=" + adjustConfig.environment
                + " defaultTracker=" + adjustConfig.defaultTracker);
    }

    public static void trackEvent(AdjustEvent event) {
        if (config == null) {
            System.out.println("Adjust trackEvent " + event.eventToken + " dropped: not started");
            return;
        }
        events.add(event.eventToken);
        System.out.println("Adjust trackEvent " + event.eventToken);
    }

    public static String getAdid() {
        return adid;
    }
}
