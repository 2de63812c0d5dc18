package com.milavia.sdk.base.interfaces;

/**
 * Receives the BI events of the milavia modules (event name and its JSON detail).
 */
public interface BIInterface {
    void onBiCallback(String event, String detail);
}
