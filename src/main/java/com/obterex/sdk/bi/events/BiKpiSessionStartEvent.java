/*
 * A Core-stream "session_start" event with no detail of its own.
 */
package com.obterex.sdk.bi.events;

public class BiKpiSessionStartEvent extends BiBaseEvent {
    public BiKpiSessionStartEvent() {
        super("session_start", EventTag.Core);
    }
}
