/*
 * Robolectric tests of Google Play purchases through ObterexGoogleiabWrapper, with the
 * PlayStorePays rule making the store sell. Each test starts payments, buys, and waits for the
 * Unity message. It then checks what the payment handler credited, what the store still owns, and
 * the payment line sent to the core log. Consumables end consumed, subscriptions stay owned, the
 * cargo comes back to Unity unchanged, and a receipt the server refuses is consumed with no
 * credit.
 */
package com.obterex.sdk.unity3d;

import static com.obterex.sdk.account.AccountTestSupport.awaitJson;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PlayStorePays;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.TestGame;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.stub.PaymentHandler;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Google Play purchases with a play store that sells (set by the test alone). */
@RunWith(RobolectricTestRunner.class)
public class ObterexGoogleiabPaidTest {
    /**
     * A fresh store for each test, whose owned counts show whether a purchase was consumed.
     */
    @Rule
    public final PlayStorePays store = new PlayStorePays();

    @Test
    public void aPaidPurchaseIsVerifiedConsumedReportedAndHeard() throws Exception {
        ObterexGoogleiabWrapperTest.startPayments();

        // Takes the product, the server id and the cargo, and the server id reaches the receipt as
        // appservid.
        ObterexGoogleiabWrapper.buy("gems_500", "s7", "cargo-7");
        JSONObject success = awaitJson("OnPaymentPurchaseSuccess");
        assertEquals("gems_500", success.getString("product_id"));
        assertEquals("cargo-7", success.getString("through_cargo"));

        // Finds the credited order by its cargo. Its receipt holds the buyer's uid, the server and
        // the price.
        String orderId = ObterexGoogleiabWrapperTest.creditedOrder("cargo-7");
        Map<String, String> receipt = PaymentHandler.CREDITED.get(orderId);
        assertEquals("gems_500", receipt.get("product_id"));
        assertEquals(ContextUtils.getCurrentUser().getUid(), receipt.get("uid"));
        assertEquals("s7", receipt.get("appservid"));
        assertEquals("4.99", receipt.get("amount"));
        // The purchase is consumed after crediting, so none is left owned.
        assertEquals(0, store.owned(BillingClient.SkuType.INAPP));

        JSONObject payment = ObterexGoogleiabWrapperTest.awaitLine(".core", "payment", "detail", "transaction_id", orderId);
        assertEquals("gems_500", payment.getString("product_id"));
        assertEquals("4.99", payment.getString("amount_in_currency"));
    }

    @Test
    public void aPaidSubscriptionIsVerifiedKeptAndReportedWithItsCargo() throws Exception {
        ObterexGoogleiabWrapperTest.startPayments();

        // No server id here. A subscription is not consumed, so one stays owned and renewing.
        ObterexGoogleiabWrapper.buy("vip_subscription_month", "cargo-5");
        assertEquals("cargo-5", awaitJson("OnPaymentPurchaseSuccess").getString("through_cargo"));
        assertEquals(1, store.owned(BillingClient.SkuType.SUBS));
        assertTrue(ObterexGoogleiabWrapper.getSubsRenewing("vip_subscription_month"));
        JSONObject payment = ObterexGoogleiabWrapperTest.awaitLine(".core", "payment", "detail", "product_id", "vip_subscription_month");
        assertTrue(PaymentHandler.CREDITED.containsKey(payment.getString("transaction_id")));
    }

    @Test
    public void aCargoThatIsJsonReachesUnityWhole() throws Exception {
        ObterexGoogleiabWrapperTest.startPayments();

        ObterexGoogleiabWrapper.buy("gems_100", "{\"order\":\"o-7\"}");
        assertEquals("{\"order\":\"o-7\"}", awaitJson("OnPaymentPurchaseSuccess").getString("through_cargo"));
    }

    @Test
    public void aReceiptTheServerRefusesIsConsumedAndEndsInItsError() throws Exception {
        ObterexGoogleiabWrapperTest.startPayments();
        // Signs with a key the server does not accept, so verification fails.
        store.signWithAnotherKey();
        int credited = PaymentHandler.CREDITED.size();

        ObterexGoogleiabWrapper.buy("gems_100", "cargo-8");
        assertEquals(ObterexError.UnsuccessfulPaymentResponsedata.getIntValue(), awaitJson("OnPaymentPurchaseError").getInt("error_code"));
        assertEquals(credited, PaymentHandler.CREDITED.size());
        // The refused purchase is still consumed, and nothing new is credited.
        assertEquals(0, store.owned(BillingClient.SkuType.INAPP));
        assertFalse(TestGame.messages().contains("OnPaymentPurchaseSuccess"));
    }
}
