/*
 * A Core-stream "session_end" event with no detail of its own.
 */
package com.obterex.sdk.bi.events;

public class BiKpiSessionEndEvent extends BiBaseEvent {
    public BiKpiSessionEndEvent() {
        super("session_end", EventTag.Core);
    }
}
