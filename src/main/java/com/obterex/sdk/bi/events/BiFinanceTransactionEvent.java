/*
 * Builds a Finance-stream transaction event whose detail holds the eight trade fields, all as
 * text, under snake_case keys.
 */
package com.obterex.sdk.bi.events;

import com.lorlabex.tools.KGLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A "transaction" event on the Finance stream; the trade goes in the "detail" object.
 */
public class BiFinanceTransactionEvent extends BiBaseEvent {

    public BiFinanceTransactionEvent(String transactionId, String transactionScene, String productId, String tradeAmount,
                                     String uniCurrency, String currency, String quantity, String gateway) {
        super("transaction", EventTag.Finance);
        try {
            JSONObject detail = new JSONObject();
            detail.put("transaction_id", transactionId);
            detail.put("transaction_scene", transactionScene);
            detail.put("product_id", productId);
            detail.put("trade_amount", tradeAmount);
            detail.put("uni_currency", uniCurrency);
            detail.put("currency", currency);
            detail.put("quantity", quantity);
            detail.put("gateway", gateway);
            // The detail is attached only after all eight puts succeed. If any put throws, the
            // event is left with no detail key and the error is logged.
            attributes.put("detail", detail);
        } catch (JSONException e) {
            KGLog.w("BiFinanceTransactionEvent", "put detail failed", e);
        }
    }
}
