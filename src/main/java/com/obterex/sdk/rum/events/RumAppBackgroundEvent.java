/*
 * Marks the app moving to the background as a RUM event with no detail fields.
 */
package com.obterex.sdk.rum.events;

public class RumAppBackgroundEvent extends RumBaseEvent {
    public RumAppBackgroundEvent() {
        super("app_background");
    }
}
