/*
 * Stand-in for the game's payment server that ObterexGoogleiabHelper sends Google Play receipts to:
 *   POST /callback/googleplayiap/  appid, uid, product_id, signature, signed_data, through_cargo, amount,
 *   currency_code [, appservid, extension]
 * It checks the receipt against the play store stand-in's signature (SHA1withRSA, its licenseKey()), and
 * that it is for a known game, a user and the product named; it credits each order once and answers
 * {"status":1,"data":{"real_amount","real_currency","virtual_currency","payment_type"}} (the same again for
 * an order already credited), or {"status":0,"error":3002} for a receipt it refuses.
 */
package com.obterex.stub;

import com.android.billingclient.api.PlayStore;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public final class PaymentHandler implements HttpHandler {
    public static final String PATH = "/callback/googleplayiap/";
    /** The receipts credited: order id to the fields they came with (tests read it). */
    public static final Map<String, Map<String, String>> CREDITED = new ConcurrentHashMap<>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> fields = StubServer.fields(StubServer.body(exchange));
        JSONObject data = StubServer.GAMES.containsKey(String.valueOf(fields.get("appid"))) ? credit(fields, "googleiap") : null;
        StubServer.reply(exchange, 200, data == null ? "{\"status\":0,\"error\":3002}" : "{\"status\":1,\"data\":" + data + "}");
    }

    /** The payment's data for a receipt the store signed for this product and a user, else null. */
    static JSONObject credit(Map<String, String> fields, String paymentType) {
        try {
            String signedData = fields.get("signed_data");
            JSONObject receipt = new JSONObject(signedData);
            if (fields.get("uid") == null || fields.get("uid").isEmpty() || !receipt.optString("productId").equals(fields.get("product_id"))
                    || !signedByStore(signedData, fields.get("signature"))) {
                return null;
            }
            CREDITED.putIfAbsent(receipt.getString("orderId"), fields);
            Map<String, String> credited = CREDITED.get(receipt.getString("orderId"));
            return new JSONObject().put("real_amount", credited.get("amount")).put("real_currency", credited.get("currency_code"))
                    .put("virtual_currency", "").put("payment_type", paymentType);
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean signedByStore(String signedData, String signature) throws Exception {
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(PlayStore.licenseKey())));
        Signature verifier = Signature.getInstance("SHA1withRSA");
        verifier.initVerify(key);
        verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
        return verifier.verify(Base64.getDecoder().decode(signature));
    }
}
