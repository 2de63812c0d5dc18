/*
 * Builds a Core-stream payment event. It also provides the static detail builder that the Finance
 * payment event reuses, so both streams report a purchase under the same keys. The builder
 * declares JSONException, so each caller must catch it and decide what the event looks like
 * without a detail.
 */
package com.obterex.sdk.bi.events;

import com.lorlabex.tools.KGLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A "payment" event on the Core stream; the purchase goes in the "detail" object.
 */
public class BiKpiPaymentEvent extends BiBaseEvent {

    public BiKpiPaymentEvent(String amountInCurrency, String currencyReceived, String transactionId, String paymentType,
                       String iapOrderId, String productId, String paymentProcessor, String virtualCurrency,
                       String productName, String throughCargo) {
        super("payment", EventTag.Core);
        try {
            attributes.put("detail", detail(amountInCurrency, currencyReceived, transactionId, paymentType, iapOrderId,
                    productId, paymentProcessor, virtualCurrency, productName, throughCargo));
        } catch (JSONException e) {
            // If the put fails, the event keeps no detail key and the error is only logged.
            KGLog.w("BiKpiPaymentEvent", "put detail failed", e);
        }
    }

    /** The purchase, as the Core and the Finance payment events both carry it. */
    static JSONObject detail(String amountInCurrency, String currencyReceived, String transactionId, String paymentType,
                             String iapOrderId, String productId, String paymentProcessor, String virtualCurrency,
                             String productName, String throughCargo) throws JSONException {
        // A new object on each call, so the two events never share one detail instance.
        JSONObject detail = new JSONObject();
        detail.put("amount_in_currency", amountInCurrency);
        detail.put("currency_received", currencyReceived);
        detail.put("transaction_id", transactionId);
        detail.put("payment_type", paymentType);
        detail.put("iap_order_id", iapOrderId);
        detail.put("product_id", productId);
        detail.put("payment_processor", paymentProcessor);
        // The virtualCurrency argument is stored under currency_received_type, not under a key
        // named after itself.
        detail.put("currency_received_type", virtualCurrency);
        detail.put("product_name", productName);
        detail.put("through_cargo", throughCargo);
        return detail;
    }
}
