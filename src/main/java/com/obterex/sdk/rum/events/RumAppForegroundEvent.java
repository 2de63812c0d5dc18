/*
 * Marks the app coming to the foreground as a RUM event with no detail fields.
 */
package com.obterex.sdk.rum.events;

public class RumAppForegroundEvent extends RumBaseEvent {
    public RumAppForegroundEvent() {
        super("app_foreground");
    }
}
