/*
 * Builds a Finance-stream payment event by passing its ten purchase fields to the detail builder
 * in BiKpiPaymentEvent.
 */
package com.obterex.sdk.bi.events;

import com.lorlabex.tools.KGLog;

import org.json.JSONException;

/**
 * A "payment" event on the Finance stream; the purchase goes in the "detail" object.
 */
public class BiFinancePaymentEvent extends BiBaseEvent {

    public BiFinancePaymentEvent(String amountInCurrency, String currencyReceived, String transactionId, String paymentType,
                       String iapOrderId, String productId, String paymentProcessor, String virtualCurrency,
                       String productName, String throughCargo) {
        super("payment", EventTag.Finance);
        try {
            // Sharing that builder means this event and the Core payment event report a purchase
            // under the same keys.
            attributes.put("detail", BiKpiPaymentEvent.detail(amountInCurrency, currencyReceived, transactionId, paymentType,
                    iapOrderId, productId, paymentProcessor, virtualCurrency, productName, throughCargo));
        } catch (JSONException e) {
            // On failure the event still exists, only without a detail key; the error is logged,
            // not thrown.
            KGLog.w("BiFinancePaymentEvent", "put detail failed", e);
        }
    }
}
