package com.obterex.sdk.bi.events;

import com.lorlabex.tools.KGLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event named by the game or the SDK; its data goes in the "detail" object.
 */
public class BiCustomEvent extends BiBaseEvent {

    public BiCustomEvent(String eventName, JSONObject data) {
        this(eventName, EventTag.Custom, data);
    }

    public BiCustomEvent(String eventName, EventTag eventTag, JSONObject data) {
        super(eventName, eventTag);
        try {
            attributes.put("detail", data == null ? new JSONObject() : data);
        } catch (JSONException e) {
            KGLog.w("BiCustomEvent", "put detail failed", e);
        }
    }
}
