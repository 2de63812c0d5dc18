package com.obterex.sdk.bi.events;

import com.lorlabex.tools.KGLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A "payment" event on the Finance stream; the purchase goes in the "detail" object.
 */
public class BiFinancePaymentEvent extends BiBaseEvent {

    public BiFinancePaymentEvent(String amountInCurrency, String currencyReceived, String transactionId, String paymentType,
                       String iapOrderId, String productId, String paymentProcessor, String virtualCurrency,
                       String productName, String throughCargo) {
        super("payment", EventTag.Finance);
        try {
            JSONObject detail = new JSONObject();
            detail.put("amount_in_currency", amountInCurrency);
            detail.put("currency_received", currencyReceived);
            detail.put("transaction_id", transactionId);
            detail.put("payment_type", paymentType);
            detail.put("iap_order_id", iapOrderId);
            detail.put("product_id", productId);
            detail.put("payment_processor", paymentProcessor);
            detail.put("currency_received_type", virtualCurrency);
            detail.put("product_name", productName);
            detail.put("through_cargo", throughCargo);
            attributes.put("detail", detail);
        } catch (JSONException e) {
            KGLog.w("BiFinancePaymentEvent", "put detail failed", e);
        }
    }
}
