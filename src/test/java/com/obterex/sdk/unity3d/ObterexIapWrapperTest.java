/*
 * Tests the SDK's own in-app purchases on the "obterex" channel as Unity calls them through
 * ObterexIapWrapper. startGameAndHelper is the shared setup, and ObterexIapPaidTest reuses it: it
 * initialises the SDK with product and order URLs on StubServer, starts the game, sets the
 * channel, logs a guest in, and only then starts the helper. It returns the raw text of
 * OnPaymentInitializeSuccess. The test here expects three products and, with a store that does not
 * pay, a cancel for a known product and a failure for an unknown one.
 */
package com.obterex.sdk.unity3d;

import static com.obterex.sdk.account.AccountTestSupport.await;
import static com.obterex.sdk.account.AccountTestSupport.awaitJson;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obterex.sdk.ObterexError;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.account.AccountTestSupport;
import com.obterex.stub.StubServer;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The SDK's own in-app purchases of an "obterex" channel, as Unity calls them; the play store is unpaid. */
@RunWith(RobolectricTestRunner.class)
public class ObterexIapWrapperTest {

    /** Starts the game on the "obterex" channel with the project's servers, logs in and starts the helper; gives its products. */
    static String startGameAndHelper() {
        // The init JSON points the product list at /fpiap/products and orders at /fpiap/orders on
        // StubServer, and names the project "example"; it runs before startGame.
        ObterexSdk.obterexSDKInit("{\"fpIapInappProductsUrl\":\"" + StubServer.get().url("/fpiap/products")
                + "\",\"fpIapPaymentServerUrl\":\"" + StubServer.get().url("/fpiap/orders") + "\",\"fpIapProjectName\":\"example\"}", null);
        AccountTestSupport.startGame();
        // The channel is set before login, since login is where the payment module starts.
        ObterexSdk.setGamePackageChannel("obterex");
        ObterexAccountWrapper.login(0);
        await("OnAccountLoginSuccess");
        ObterexIapWrapper.setGameObject("Iap");
        ObterexIapWrapper.startHelper();
        // Returns the unparsed text; the caller parses it as a JSON array.
        return await("OnPaymentInitializeSuccess");
    }

    @Test
    public void theProjectsProductsAreListedAKnownOneCancelledAnUnknownOneFailsToBuy() throws Exception {
        JSONArray products = new JSONArray(startGameAndHelper());
        assertEquals(3, products.length());
        assertTrue(ObterexIapWrapper.canMakePurchases());

        // The arguments are product id, product name, type "inapp" and cargo.
        ObterexIapWrapper.buy("gems_100", "100 Gems", "inapp", "cargo-1");
        assertEquals(ObterexError.GoogleIabUserCanceled.getIntValue(), awaitJson("OnPaymentPurchaseError").getInt("error_code"));
        ObterexIapWrapper.buy("gems_999", "999 Gems", "inapp", "cargo-2");
        // An id that is not in the project's product list ends in GoogleIabFailedToBuy instead of
        // a cancel.
        assertEquals(ObterexError.GoogleIabFailedToBuy.getIntValue(), awaitJson("OnPaymentPurchaseError").getInt("error_code"));
    }
}
