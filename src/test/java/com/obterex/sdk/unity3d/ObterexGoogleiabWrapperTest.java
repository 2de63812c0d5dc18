/*
 * Tests the Google Play purchase calls that Unity makes through ObterexGoogleiabWrapper, checking
 * what reaches Unity, the BI log and PaymentHandler's credited orders. startPayments is the shared
 * setup: start the game, log a guest in, then start the helper, in that order, and return the
 * product array from OnPaymentInitializeSuccess. awaitLine and creditedOrder look up results after
 * the fact, and ObterexIapPaidTest uses them too. The first test resets the payment module through
 * reflection so that login has to build it again. The other two tests build on startPayments and
 * check product details, a cancelled purchase with its BI line, and a failed purchase.
 */
package com.obterex.sdk.unity3d;

import static com.obterex.sdk.account.AccountTestSupport.await;
import static com.obterex.sdk.account.AccountTestSupport.awaitJson;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obterex.sdk.BaseModule;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.TestGame;
import com.obterex.sdk.account.AccountTestSupport;
import com.obterex.sdk.bi.ObterexBi;
import com.obterex.sdk.payment.ObterexPayment;
import com.obterex.sdk.payment.fpiap.ObterexFpiapHelper;
import com.obterex.sdk.payment.googleiab.ObterexGoogleiabHelper;
import com.obterex.stub.LogCollectorHandler;
import com.obterex.stub.PaymentHandler;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Google Play purchases as Unity calls them, with the play store stand-in as it is: unpaid. */
@RunWith(RobolectricTestRunner.class)
public class ObterexGoogleiabWrapperTest {

    /** The game started and a new guest logged in (the payment module starts at login), the helper started. */
    static JSONArray startPayments() {
        AccountTestSupport.startGame();
        // The helper is started only after OnAccountLoginSuccess arrives, so the payment module
        // that login starts already exists when startHelper runs.
        ObterexAccountWrapper.login(0);
        await("OnAccountLoginSuccess");
        // "Payment" is the game object name that the wrapper's replies to Unity are addressed to.
        ObterexGoogleiabWrapper.setGameObject("Payment");
        ObterexGoogleiabWrapper.startHelper();
        try {
            // The text await gives for OnPaymentInitializeSuccess must parse as a JSON array; the
            // checked JSONException becomes an AssertionError, so callers need not declare it and
            // a malformed list fails the test.
            return new JSONArray(await("OnPaymentInitializeSuccess"));
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** The details of the BI line (under the game's tag and that stream) of that event whose key has that value, once BI has sent it. */
    static JSONObject awaitLine(String stream, String event, String details, String key, String value) {
        // Flushing first asks BI to send what it still holds, so the poll below looks at lines
        // that are actually on their way.
        ObterexBi.getInstance().flush();
        // A one-element array because the lambda cannot assign a local; it keeps a match across
        // repeated polls.
        JSONObject[] found = new JSONObject[1];
        TestGame.await(() -> {
            try {
                // The tag is the game's BI tag plus the stream, e.g. BI_APP_TAG + ".eagle" for the
                // pay events checked in the cancel test.
                for (JSONObject line : TestGame.events(LogCollectorHandler.BI_APP_TAG + stream, event)) {
                    // getJSONObject throws when a line has no details object, and that ends in the
                    // AssertionError below; optString does not throw when the key is missing.
                    if (line.getJSONObject(details).optString(key).equals(value)) {
                        // The loop does not stop at a match, so when several lines match, the last
                        // one listed is returned.
                        found[0] = line.getJSONObject(details);
                    }
                }
            } catch (Exception e) {
                // A JSON error fails the test at once instead of being polled again.
                throw new AssertionError(e);
            }
            // The wait ends as soon as a matching line has been found.
            return found[0] != null;
        });
        return found[0];
    }

    /** The id of the order the project's server credited with that cargo. */
    static String creditedOrder(String cargo) {
        // CREDITED maps an order id to that order's fields; the first entry whose through_cargo
        // equals the cargo gives the id.
        for (Map.Entry<String, Map<String, String>> credited : PaymentHandler.CREDITED.entrySet()) {
            if (cargo.equals(credited.getValue().get("through_cargo"))) {
                return credited.getKey();
            }
        }
        throw new AssertionError("no order credited with " + cargo);
    }

    @Test
    public void paymentStartsAtLoginAndBuildsTheHelpersOfItsAdaptersAndChannel() throws Exception {
        // Reflection turns moduleInitialized back to false and empties paymentHelpers, so the
        // assertFalse below and the helper set come from this test's login and not from an earlier
        // test's.
        TestGame.reset();
        Field initialized = BaseModule.class.getDeclaredField("moduleInitialized");
        initialized.setAccessible(true);
        initialized.set(ObterexPayment.getInstance(), false);
        Field helpers = ObterexPayment.class.getDeclaredField("paymentHelpers");
        helpers.setAccessible(true);
        ((Map<?, ?>) helpers.get(ObterexPayment.getInstance())).clear();
        AccountTestSupport.startGame();
        // The package channel is set after startGame and before login; with "obterex_cn" the login
        // is expected to build both the googleiab and the fpiap helper.
        ObterexSdk.setGamePackageChannel("obterex_cn");
        assertFalse(ObterexSdk.isModuleEnabled("payment"));
        ObterexAccountWrapper.login(0);
        await("OnAccountLoginSuccess");

        assertTrue(ObterexSdk.isModuleEnabled("payment"));
        assertTrue(ObterexSdk.isObterexIap);
        // Exactly these two keys, so an extra or a missing helper fails.
        assertEquals(Set.of("googleiab", "fpiap"), ((Map<?, ?>) helpers.get(ObterexPayment.getInstance())).keySet());
        assertTrue(ObterexGoogleiabHelper.getInstance().isHelperInitialized());
        assertTrue(ObterexFpiapHelper.getInstance().isHelperInitialized());
    }

    @Test
    public void startHelperSendsTheStoreDetailsOfTheConfiguredProducts() throws Exception {
        JSONArray products = startPayments();

        // Three products come back; only gems_500's fields are checked.
        assertEquals(3, products.length());
        for (int i = 0; i < products.length(); i++) {
            JSONObject product = products.getJSONObject(i);
            if (product.getString("productId").equals("gems_500")) {
                assertEquals("$4.99", product.getString("price"));
                // 4990000 micros is 4.99 × 1,000,000, matching the "$4.99" price text.
                assertEquals(4990000L, product.getLong("price_amount_micros"));
                assertEquals("USD", product.getString("price_currency_code"));
            }
        }
        assertTrue(ObterexGoogleiabWrapper.canMakePurchases());
    }

    @Test
    public void theUnpaidStoreCancelsAKnownProductAndAnUnknownOneFailsToBuy() throws Exception {
        startPayments();

        // With a store that does not pay, a known product ends in GoogleIabUserCanceled.
        ObterexGoogleiabWrapper.buy("gems_100", "cargo-1");
        assertEquals(ObterexError.GoogleIabUserCanceled.getIntValue(), awaitJson("OnPaymentPurchaseError").getInt("error_code"));
        // The cargo "cargo-1" is looked for as order_id in the pay event's details on the ".eagle"
        // stream, and that line must carry product_amount "0.99".
        assertEquals("0.99", awaitLine(".eagle", "pay", "details", "order_id", "cargo-1").getString("product_amount"));

        // The three-argument buy with a product that is not configured ends in
        // GoogleIabFailedToBuy instead.
        ObterexGoogleiabWrapper.buy("gems_999", "s1", "cargo-2");
        assertEquals(ObterexError.GoogleIabFailedToBuy.getIntValue(), awaitJson("OnPaymentPurchaseError").getInt("error_code"));
    }
}
