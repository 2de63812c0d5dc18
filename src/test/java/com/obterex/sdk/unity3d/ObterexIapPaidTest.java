/*
 * Runs the SDK's own in-app purchase flow from ObterexIapWrapperTest's setup with the
 * PlayStorePays rule, so purchases go through. A paid order must reach Unity as
 * OnPaymentPurchaseSuccess, appear in PaymentHandler.CREDITED with the project and product names,
 * leave nothing owned, and show up on the BI ".core" stream under its order id. The second test
 * checks that a cargo holding JSON text comes back as the same string.
 */
package com.obterex.sdk.unity3d;

import static com.obterex.sdk.account.AccountTestSupport.awaitJson;
import static org.junit.Assert.assertEquals;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PlayStorePays;
import com.obterex.stub.PaymentHandler;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The SDK's own in-app purchases with a play store that sells (set by the test alone). */
@RunWith(RobolectricTestRunner.class)
public class ObterexIapPaidTest {
    /**
     * As a JUnit rule, the store that sells is set up around each test method of this class only.
     */
    @Rule
    public final PlayStorePays store = new PlayStorePays();

    @Test
    public void aPaidOrderGoesToTheProjectsServerIsConsumedReportedAndHeard() throws Exception {
        ObterexIapWrapperTest.startGameAndHelper();

        ObterexIapWrapper.buy("gems_100", "100 Gems", "inapp", "cargo-9");
        JSONObject success = awaitJson("OnPaymentPurchaseSuccess");
        assertEquals("gems_100", success.getString("product_id"));
        assertEquals("cargo-9", success.getString("through_cargo"));

        // The order id is created by the purchase flow, so it is found through the cargo the test
        // chose.
        String orderId = ObterexGoogleiabWrapperTest.creditedOrder("cargo-9");
        // "example" is the fpIapProjectName that startGameAndHelper passes to obterexSDKInit.
        assertEquals("example", PaymentHandler.CREDITED.get(orderId).get("project_name"));
        assertEquals("100 Gems", PaymentHandler.CREDITED.get(orderId).get("product_name"));
        // Zero owned in-app items means the bought product was consumed after the credit.
        assertEquals(0, store.owned(BillingClient.SkuType.INAPP));
        // The BI payment event on ".core" is matched by its detail's transaction_id, which must
        // equal the credited order id.
        assertEquals("gems_100", ObterexGoogleiabWrapperTest.awaitLine(".core", "payment", "detail", "transaction_id", orderId).getString("product_id"));
    }

    @Test
    public void aCargoThatIsJsonReachesUnityWhole() throws Exception {
        ObterexIapWrapperTest.startGameAndHelper();

        // The cargo contains quotes and braces; the assert compares strings, so it must come back
        // unchanged and unparsed.
        ObterexIapWrapper.buy("gems_100", "100 Gems", "inapp", "{\"order\":\"o-9\"}");
        assertEquals("{\"order\":\"o-9\"}", awaitJson("OnPaymentPurchaseSuccess").getString("through_cargo"));
    }
}
