/*
 * A Core-stream "new_user" event with no detail of its own.
 */
package com.obterex.sdk.bi.events;

public class BiKpiNewUserEvent extends BiBaseEvent {
    public BiKpiNewUserEvent() {
        super("new_user", EventTag.Core);
    }
}
