package com.obterex.sdk.rum;

import com.obterex.sdk.rum.events.RumBaseEvent;

import org.json.JSONObject;

import java.util.Random;

/**
 * Decides which RUM events are sent. The "sampling" config maps an event name to the share of such
 * events to send (0 to 1); "default" covers the other names. With no config every event is sent.
 */
public class RumSampler {
    private static final RumSampler instance = new RumSampler();
    private final Random random = new Random();
    private JSONObject sampling;

    public static RumSampler getInstance() {
        return instance;
    }

    public void initialize(JSONObject sampling) {
        this.sampling = sampling;
    }

    public boolean isEventShouldBeSent(RumBaseEvent event) {
        if (sampling == null) {
            return true;
        }
        double rate = sampling.optDouble(event.getEventName(), sampling.optDouble("default", 1));
        return rate >= 1 || random.nextDouble() < rate;
    }
}
