/*
 * Stand-in for Google Play Billing Library 3.x (com.android.billingclient.api): see BillingClient.
 */
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
