/*
 * Stand-in for the Google Play store behind Billing Library 3.x (see BillingClient): the game's products as
 * its console lists them, and the purchases a user owns. It answers unpaid: it sells nothing, so it owns
 * nothing. Only a test may make it sell (PlayStorePays, among the tests, sets the package-private
 * "paying" for the test it runs); what it sells it signs (SHA1withRSA over the purchase JSON) with its key,
 * whose public half, licenseKey(), the game's payment server checks receipts with.
 */
package com.android.billingclient.api;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public final class PlayStore {
    /** The example game's products, as the console lists them. */
    private static final String[][] CATALOGUE = {
            // productId, type, title, description, price, micros, currency
            {"gems_100", "inapp", "100 Gems", "A pouch of 100 gems", "$0.99", "990000", "USD"},
            {"gems_500", "inapp", "500 Gems", "A chest of 500 gems", "$4.99", "4990000", "USD"},
            {"vip_subscription_month", "subs", "VIP Month", "VIP for a month, renewed monthly", "$2.99", "2990000", "USD"},
    };
    private static final KeyPair KEY = newKey();
    private static final Map<String, Purchase> OWNED = new LinkedHashMap<>();

    /** Set by the tests' PlayStorePays alone: the store sells while it is set. */
    static volatile boolean paying;
    /** Set by the tests' PlayStorePays alone: what it sells is signed with a key of no one's. */
    static volatile boolean forging;

    private PlayStore() {
    }

    /** The public key the game's server checks the store's signatures with (base64 X.509). */
    public static String licenseKey() {
        return Base64.getEncoder().encodeToString(KEY.getPublic().getEncoded());
    }

    static SkuDetails details(String sku) {
        for (String[] p : CATALOGUE) {
            if (p[0].equals(sku)) {
                try {
                    return new SkuDetails(new JSONObject().put("productId", p[0]).put("type", p[1]).put("title", p[2])
                            .put("description", p[3]).put("price", p[4]).put("price_amount_micros", Long.parseLong(p[5]))
                            .put("price_currency_code", p[6]).toString());
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return null;
    }

    /** The purchase of a sale, or null: the user doesn't pay. */
    static synchronized Purchase sell(SkuDetails details, String obfuscatedAccountId) {
        if (!paying) {
            return null;
        }
        try {
            JSONObject json = new JSONObject()
                    .put("orderId", "GPA.3300-" + UUID.randomUUID().toString().substring(0, 13))
                    .put("packageName", "com.obterex.example")
                    .put("productId", details.getSku())
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .put("autoRenewing", BillingClient.SkuType.SUBS.equals(details.getType()))
                    .put("acknowledged", false);
            if (obfuscatedAccountId != null) {
                json.put("obfuscatedAccountId", obfuscatedAccountId);
            }
            String text = json.toString();
            Purchase purchase = new Purchase(text, sign(text, forging ? newKey().getPrivate() : KEY.getPrivate()));
            OWNED.put(purchase.getPurchaseToken(), purchase);
            return purchase;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static synchronized List<Purchase> owned(String skuType) {
        List<Purchase> found = new ArrayList<>();
        for (Purchase purchase : OWNED.values()) {
            if (skuType.equals(details(purchase.getSku()).getType())) {
                found.add(purchase);
            }
        }
        return found;
    }

    /** A consumable owned is used up; a subscription can't be consumed. */
    static synchronized boolean consume(String token) {
        Purchase purchase = OWNED.get(token);
        if (purchase == null || !BillingClient.SkuType.INAPP.equals(details(purchase.getSku()).getType())) {
            return false;
        }
        OWNED.remove(token);
        return true;
    }

    static synchronized boolean acknowledge(String token) {
        return OWNED.containsKey(token);
    }

    static synchronized void reset() {
        OWNED.clear();
        paying = false;
        forging = false;
    }

    private static String sign(String text, PrivateKey key) throws Exception {
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(key);
        signature.update(text.getBytes("UTF-8"));
        return Base64.getEncoder().encodeToString(signature.sign());
    }

    private static KeyPair newKey() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
