/*
 * Sells the project's products through Google Play and has each purchase credited by the project's
 * payment server. startHelper posts the project name to fetch the product list, queries store
 * details for its in-app and subscription ids, and reports the catalogue to the delegate. buy
 * launches the store flow. onPurchasesUpdated and checkOwnedPurchases pass each purchased receipt
 * to sendRequest, which posts it with up to three tries; endPurchase then consumes or acknowledges
 * it and reports the result. skuDetailMap, filled at start, is the shared state that every later
 * step reads.
 */
package com.obterex.sdk.payment.fpiap;

import android.text.TextUtils;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.bi.ObterexBi;
import com.obterex.sdk.internal.ObterexJsonRequest;
import com.obterex.sdk.payment.BasePaymentHelper;
import com.obterex.sdk.payment.googleiab.ObterexGoogleiabHelper;
import com.obterex.sdk.utils.ContextUtils;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.ThreadUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The SDK's own in-app purchases, for "obterex" package channels. The products are the project's
 * (ObterexSdk.fpIapProjectName) list at ObterexSdk.fpIapInappProductsUrl, the sale is Google Play's, and
 * each receipt goes to the project's payment server at ObterexSdk.fpIapPaymentServerUrl before the purchase
 * is consumed (a subscription acknowledged) and reported to BI.
 */
public class ObterexFpiapHelper extends BasePaymentHelper implements PurchasesUpdatedListener {
    /**
     * Receives every outcome; it must be set through setDelegate before startHelper or buy, since
     * each path calls it without a null check.
     */
    public interface ObterexIapListener {
        void onInitializeSuccess(JSONArray products);

        void onInitializeError(ObterexError error);

        void onPurchaseSuccess(String productId, String cargo);

        void onPurchaseError(ObterexError error);
    }

    public static final String LOG_TAG = "sdk-log-obterex";
    /**
     * Posts of one receipt allowed before FailedToConnectPaymentServer is reported.
     */
    private static final int RESEND_TIME = 3;

    /**
     * Volatile so the double-checked creation in getInstance publishes a fully built helper to
     * other threads.
     */
    private static volatile ObterexFpiapHelper INSTANCE;

    private ObterexIapListener delegate;
    /**
     * Set only after store details load with at least one product; buy and canMakePurchases depend
     * on it.
     */
    private boolean helperStarted;
    /**
     * Becomes true once an owned-purchases check finds at least one subscription.
     */
    private boolean canCheckSubsStatus;
    /**
     * Store details by product id, which form the catalogue; a purchase whose id is missing here
     * is ignored.
     */
    private final HashMap<String, SkuDetails> skuDetailMap = new HashMap<>();
    /**
     * Latest known purchase per subscription id, taken from purchases and from owned-purchase
     * checks.
     */
    private final HashMap<String, Purchase> subPurchaseMap = new HashMap<>();
    /**
     * Posts made so far per receipt; the entry is removed when the server answers or the tries run
     * out.
     */
    private final HashMap<Purchase, Integer> resendCounter = new HashMap<>();
    /**
     * The last buy's product id, name and cargo, kept for the receipt's product_name and for
     * getPayProductInfo.
     */
    private String productId;
    private String productName;
    private String orderId;

    private ObterexFpiapHelper() {
        // Needs a current activity when getInstance first runs; store purchase updates come back
        // to onPurchasesUpdated.
        mBillingClient = BillingClient.newBuilder(ContextUtils.getCurrentActivity())
                .setListener(this)
                .enablePendingPurchases()
                .build();
    }

    public static ObterexFpiapHelper getInstance() {
        if (INSTANCE == null) {
            synchronized (ObterexFpiapHelper.class) {
                if (INSTANCE == null)
                    INSTANCE = new ObterexFpiapHelper();
            }
        }
        return INSTANCE;
    }

    /** Its settings are the SDK's (obterexSDKInit): the config handed in may be empty. */
    @Override
    public void initialize(JSONObject config) {
        helperConfig = config;
        // Marks the helper ready without checking the URLs; startHelper is where missing settings
        // are reported.
        helperInitialized = true;
        KGLog.i(LOG_TAG, "[initialize]==> products: ", ObterexSdk.fpIapInappProductsUrl, " payment: ", ObterexSdk.fpIapPaymentServerUrl, " project: ", ObterexSdk.fpIapProjectName);
    }

    public void setDelegate(ObterexIapListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean canMakePurchases() {
        return helperStarted;
    }

    public boolean CanCheckSubsStatus() {
        return canCheckSubsStatus;
    }

    /**
     * True only for a known subscription that is still auto-renewing; an empty id, an id never
     * seen or a cancelled renewal all give false.
     */
    public boolean getSubsForProductId(String productId) {
        Purchase purchase = TextUtils.isEmpty(productId) ? null : subPurchaseMap.get(productId);
        return purchase != null && purchase.isAutoRenewing();
    }

    /** Loads the project's products, then their store details: the ones the store sells are the catalogue. */
    public void startHelper() {
        if (ObterexSdk.fpIapInappProductsUrl == null || ObterexSdk.fpIapProjectName == null) {
            delegate.onInitializeError(ObterexError.InitGoogleIabFailed);
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("project_name", ObterexSdk.fpIapProjectName);
        post(ObterexSdk.fpIapInappProductsUrl, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Only status 1 with a data object holding a products array counts; any other
                // answer is an initialize error.
                JSONArray products = response.optInt("status") == 1 && response.optJSONObject("data") != null
                        ? response.optJSONObject("data").optJSONArray("products") : null;
                if (products == null) {
                    KGLog.w(LOG_TAG, "[startHelper]==> no products: " + response);
                    delegate.onInitializeError(ObterexError.InitGoogleIabFailed);
                    return;
                }
                List<String> inapps = new ArrayList<>();
                List<String> subs = new ArrayList<>();
                // Splits ids by product_type: {"product_id":"gem_1","product_type":"inapp"} and
                // {"product_id":"vip_m","product_type":"subs"} give inapps [gem_1] and subs
                // [vip_m]. Any type other than "subs", or no type, counts as in-app.
                for (int i = 0; i < products.length(); i++) {
                    JSONObject product = products.optJSONObject(i);
                    if (product != null) {
                        (BillingClient.SkuType.SUBS.equals(product.optString("product_type")) ? subs : inapps).add(product.optString("product_id"));
                    }
                }
                querySkuDetails(inapps, subs);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                KGLog.w(LOG_TAG, "[startHelper]==> products request failed: " + error);
                delegate.onInitializeError(ObterexError.InitGoogleIabFailed);
            }
        });
    }

    /**
     * Runs once the store client is connected. It queries in-app ids first and then subscription
     * ids, so both answers land in skuDetailMap before the catalogue is built.
     */
    private void querySkuDetails(final List<String> inapps, final List<String> subs) {
        execute(new Runnable() {
            @Override
            public void run() {
                // Cleared so a repeated start rebuilds the catalogue instead of keeping products
                // the store no longer returns.
                skuDetailMap.clear();
                querySkuDetails(BillingClient.SkuType.INAPP, inapps, new Runnable() {
                    @Override
                    public void run() {
                        querySkuDetails(BillingClient.SkuType.SUBS, subs, new Runnable() {
                            @Override
                            public void run() {
                                // Fails only when neither query gave any product; if one type
                                // fails, the other type's products are still on sale.
                                if (skuDetailMap.isEmpty()) {
                                    delegate.onInitializeError(ObterexError.InitGoogleIabFailed);
                                    return;
                                }
                                // Set as soon as the catalogue exists; checkOwnedPurchases then
                                // resends receipts not yet delivered, which handlePurchase can
                                // only match now that skuDetailMap is filled.
                                helperStarted = true;
                                checkOwnedPurchases();
                                JSONArray products = new JSONArray();
                                for (SkuDetails details : skuDetailMap.values()) {
                                    products.put(ObterexGoogleiabHelper.toProductInfo(details));
                                }
                                delegate.onInitializeSuccess(products);
                            }
                        });
                    }
                });
            }
        });
    }

    private void querySkuDetails(String type, List<String> skus, final Runnable then) {
        // An empty list skips the store call and continues at once, for example for a project with
        // no subscriptions.
        if (skus.isEmpty()) {
            then.run();
            return;
        }
        mBillingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(skus).setType(type).build(),
                (billingResult, list) -> {
                    // A failed or empty query adds nothing but still continues, so the chain
                    // reaches its end in every case.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                        for (SkuDetails details : list) {
                            skuDetailMap.put(details.getSku(), details);
                        }
                    }
                    then.run();
                });
    }

    public void buy(String productId, String productName, String productType, final String throughCargo) {
        KGLog.i_F(LOG_TAG, "[ObterexFpiapHelper|buy]==> productId: {0} productName: {1} productType: {2} throughCargo: {3}", productId, productName, productType, throughCargo);
        // Stored before the checks, so even a refused buy sets the product that getPayProductInfo
        // and the next receipt's product_name use.
        this.productId = productId;
        this.productName = productName;
        this.orderId = throughCargo;
        final SkuDetails skuDetails = skuDetailMap.get(productId);
        // Buying is refused until startHelper has succeeded, and only ids in the catalogue can be
        // bought.
        if (!helperStarted || skuDetails == null) {
            delegate.onPurchaseError(ObterexError.GoogleIabFailedToBuy);
            return;
        }
        execute(new Runnable() {
            @Override
            public void run() {
                mBillingClient.launchBillingFlow(KGTools.getActivity(), BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetails)
                        .setObfuscatedAccountId(throughCargo)
                        .build());
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        KGLog.i_F(LOG_TAG, "[ObterexFpiapHelper|onPurchasesUpdated]==> code:{0}, msg:{1}", billingResult.getResponseCode(), billingResult.getDebugMessage());
        // OK passes each purchase on, and the other codes map to purchase errors; OK with a null
        // list reports nothing.
        switch (billingResult.getResponseCode()) {
            case BillingClient.BillingResponseCode.OK:
                if (purchases != null) {
                    for (Purchase purchase : purchases) {
                        handlePurchase(purchase);
                    }
                }
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                delegate.onPurchaseError(ObterexError.GoogleIabUserCanceled);
                break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                delegate.onPurchaseError(ObterexError.GoogleIabItemUnavailable);
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                delegate.onPurchaseError(ObterexError.GoogleIabAlreadyOwned);
                break;
            default:
                delegate.onPurchaseError(ObterexError.GoogleIabFailedToBuy);
        }
    }

    /**
     * Drops receipts for ids outside the catalogue without any callback and treats a pending
     * purchase as an error. A subscription is recorded before its receipt is sent.
     */
    private void handlePurchase(Purchase purchase) {
        SkuDetails skuDetails = skuDetailMap.get(purchase.getSku());
        if (skuDetails == null) {
            return;
        }
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            delegate.onPurchaseError(ObterexError.GoogleIabFailedToBuy);
            return;
        }
        if (BillingClient.SkuType.SUBS.equals(skuDetails.getType())) {
            subPurchaseMap.put(purchase.getSku(), purchase);
        }
        sendRequest(purchase, skuDetails);
    }

    /** Consumables owned are undelivered ones and go to the server again; subscriptions give their status. */
    private void checkOwnedPurchases() {
        // The store queries run on a worker thread, and their results are handled on the UI
        // thread.
        ThreadUtil.start(new Runnable() {
            @Override
            public void run() {
                Purchase.PurchasesResult inapps = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
                Purchase.PurchasesResult subs = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
                ThreadUtil.runOnUI(new Runnable() {
                    @Override
                    public void run() {
                        // In-app purchases still owned have not been consumed, so each one goes
                        // through handlePurchase and to the server again.
                        if (inapps.getResponseCode() == BillingClient.BillingResponseCode.OK && inapps.getPurchasesList() != null) {
                            for (Purchase purchase : inapps.getPurchasesList()) {
                                handlePurchase(purchase);
                            }
                        }
                        // Subscriptions are only recorded for status checks here; they are not
                        // sent to the server.
                        if (subs.getResponseCode() == BillingClient.BillingResponseCode.OK && subs.getPurchasesList() != null && !subs.getPurchasesList().isEmpty()) {
                            for (Purchase purchase : subs.getPurchasesList()) {
                                subPurchaseMap.put(purchase.getSku(), purchase);
                            }
                            canCheckSubsStatus = true;
                        }
                    }
                });
            }
        });
    }

    /**
     * Each onStart after a successful start repeats the owned-purchases check.
     */
    @Override
    public void onStart() {
        if (helperStarted) {
            checkOwnedPurchases();
        }
    }

    /** Sends the receipt to the project's payment server (three tries), then ends the purchase with its answer. */
    private void sendRequest(final Purchase purchase, final SkuDetails skuDetails) {
        // Counts posts per receipt: the first call stores 1 and each network error calls again.
        // The fourth call finds 3 and reports FailedToConnectPaymentServer, so a receipt is posted
        // at most three times.
        Integer sent = resendCounter.get(purchase);
        int resendCount = sent == null ? 0 : sent;
        if (resendCount == RESEND_TIME) {
            resendCounter.remove(purchase);
            delegate.onPurchaseError(ObterexError.FailedToConnectPaymentServer);
            return;
        }
        resendCounter.put(purchase, resendCount + 1);

        AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
        // The cargo given to launchBillingFlow, or empty when the purchase carries no account
        // identifiers.
        final String throughCargo = accountIdentifiers != null ? accountIdentifiers.getObfuscatedAccountId() : "";
        HashMap<String, String> params = ObterexGoogleiabHelper.receiptParams(purchase, skuDetails, throughCargo);
        params.put("project_name", ObterexSdk.fpIapProjectName);
        params.put("product_type", skuDetails.getType());
        // product_name is added only when the receipt is for the product of the last buy call.
        if (purchase.getSku().equals(productId) && productName != null) {
            params.put("product_name", productName);
        }
        KGLog.i(LOG_TAG, "[sendRequest]==> ", params);

        post(ObterexSdk.fpIapPaymentServerUrl, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Any server answer ends the retries, even a refusal.
                resendCounter.remove(purchase);
                if (response.optInt("status") != 1 || response.optJSONObject("data") == null) {
                    KGLog.w(LOG_TAG, "[sendRequest|onResponse]==> refused: " + response);
                    ObterexBi.getInstance().traceSDKLogEvent(ObterexBi.SDKLogLevel.error, "[ObterexFpiapHelper] payment sendRequest response error = " + response);
                    // A refused purchase is still consumed or acknowledged; ended then turns the
                    // null data into an error for the delegate.
                    endPurchase(purchase, skuDetails, throughCargo, null);
                } else {
                    endPurchase(purchase, skuDetails, throughCargo, response.optJSONObject("data"));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                KGLog.w(LOG_TAG, "[sendRequest|onErrorResponse]==> " + error + ", re-send");
                ObterexBi.getInstance().traceSDKLogEvent(ObterexBi.SDKLogLevel.error, "[ObterexFpiapHelper] payment sendRequest VolleyError = " + error);
                // Retries at once with no delay; the count in resendCounter stops it after three
                // posts.
                sendRequest(purchase, skuDetails);
            }
        });
    }

    /** A consumable is consumed, a subscription acknowledged; then the server's answer (data, or null for a refusal) is told. */
    private void endPurchase(final Purchase purchase, SkuDetails skuDetails, final String throughCargo, final JSONObject data) {
        // The type comes from the store details, not from the purchase.
        final boolean subs = BillingClient.SkuType.SUBS.equals(skuDetails.getType());
        execute(new Runnable() {
            @Override
            public void run() {
                if (subs) {
                    // Subscriptions are acknowledged and kept, while consumables are consumed so
                    // they can be bought again.
                    mBillingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
                            billingResult -> ended(purchase, throughCargo, data, billingResult));
                } else {
                    mBillingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
                            (billingResult, token) -> ended(purchase, throughCargo, data, billingResult));
                }
            }
        });
    }

    private void ended(Purchase purchase, String throughCargo, JSONObject data, BillingResult billingResult) {
        // A failed consume or acknowledge takes precedence over the server's answer, and a refusal
        // takes precedence over success. Only when both succeed is the payment logged and success
        // reported with the sku and cargo.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            KGLog.w(LOG_TAG, "[endPurchase]==> failed: " + billingResult.getDebugMessage());
            delegate.onPurchaseError(ObterexError.GoogleIabFailedToConsume);
        } else if (data == null) {
            delegate.onPurchaseError(ObterexError.UnsuccessfulPaymentResponsedata);
        } else {
            ObterexSdk.logPayment(purchase.getOrderId(), purchase.getSku(), throughCargo, data);
            delegate.onPurchaseSuccess(purchase.getSku(), throughCargo);
        }
    }

    public JSONObject getPayProductInfo() {
        // Built from the last buy's product id and cargo and from the current catalogue.
        return ObterexGoogleiabHelper.getPayProductInfo(productId, orderId, skuDetailMap);
    }

    private void post(String url, HashMap<String, String> params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        ObterexJsonRequest request = new ObterexJsonRequest(url, params, listener, errorListener);
        // One 20 s try with no Volley retries; receipt retries come only from sendRequest.
        request.setTimeoutMillis(20000);
        // The header is left out while fp_device_token is null, since addHeader skips null values.
        request.addHeader("Fp-Device-Token", ObterexSdk.fp_device_token);
        // Each post creates a new Volley queue on the current activity.
        Volley.newRequestQueue(ContextUtils.getCurrentActivity()).add(request);
    }
}
