/*
 * Drives Google Play in-app billing: a singleton loads store details for the configured product
 * ids, launches purchase flows, and checks each completed purchase with a payment server over
 * Volley before consuming it (one-time products) or acknowledging it (subscriptions). Calls must
 * go initialize, setDelegate, then startHelper. startHelper queries one-time details, then
 * subscription details, and only a non-empty result sets helperStarted, which buy and onStart
 * need. Purchases arrive through onPurchasesUpdated or the owned-purchase queries in
 * checkOwnedPurchases, and each passes through handlePurchase, which decides whether sendRequest
 * runs. Subscription orders are also cached in local storage so that a re-queried subscription is
 * not sent to the server twice.
 */
package com.obterex.sdk.payment.googleiab;

import android.app.Activity;
import android.text.TextUtils;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.bi.ObterexBi;
import com.obterex.sdk.internal.ObterexJsonRequest;
import com.obterex.sdk.payment.BasePaymentHelper;
import com.obterex.sdk.rum.ObterexRum;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.sdk.utils.ObjectSerializer;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.ThreadUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses mBillingClient, helperConfig, helperInitialized, isBindSuccess and execute from
 * BasePaymentHelper, and registers itself as the billing client's listener.
 */
public class ObterexGoogleiabHelper extends BasePaymentHelper implements PurchasesUpdatedListener {
    /**
     * Callbacks for the host; every call site invokes the delegate without a null check, so
     * setDelegate must run before startHelper or buy.
     */
    public interface Delegate {
        void onInitializeSuccess(JSONArray products);

        void onInitializeError(ObterexError error);

        /**
         * orderId is the through-cargo string passed to buy, read back from the purchase's account
         * identifiers, not the store's order id.
         */
        void onPurchaseSuccess(String sku, String orderId);

        void onPurchaseError(ObterexError error);
    }


    /**
     * Set true only by checkSkuDetailsAndCallback after at least one product's details loaded, and
     * reset by onDestroy; buy fails and onStart skips its refresh until it is true.
     */
    private boolean helperStarted;
    public static final String LOG_TAG = "sdk-log-google";
    private String paymentAppId;
    private String paymentServerUrl;
    /**
     * Configured product ids; an id containing "subscription" is queried as a subscription, any
     * other as a one-time product.
     */
    private JSONArray productIds;
    private Delegate delegate;
    /**
     * Store details keyed by sku, rebuilt empty on each getProductsInfo call; handlePurchase, buy
     * and sendRequest drop or reject any sku missing here.
     */
    private HashMap<String, SkuDetails> mSkuDetailMap;
    /**
     * Latest subscription purchase seen per sku, filled by handlePurchase and read by
     * getSubsForProductId.
     */
    private HashMap<String, Purchase> mSubPurchaseMap = new HashMap<>();
    /**
     * Becomes true once an owned-subscription query returns a non-empty OK list, and nothing here
     * sets it back.
     */
    private boolean canCheckSubsStatus;
    /**
     * Attempts made so far per purchase in sendRequest; an entry is removed after any server
     * response or once the attempt limit is reached.
     */
    HashMap<Purchase, Integer> resendCounter = new HashMap<>();
    private static final int RESEND_TIME = 3;//重试次数
    /**
     * Set only by the three-argument buy, then sent as appservid with every later receipt,
     * including receipts found by checkOwnedPurchases.
     */
    private String requestServerId;



    /**
     * Local storage key for the serialized SubPurchase list kept by isInPurchaseListSP.
     */
    private static final String KEY_GOOGLE_SUBS_LIST = "google_purchase_subscription_list";
    /**
     * Product and order from the latest buy call, reported by getPayProductInfo().
     */
    private String  productId;
    private String  orderId;


    /**
     * volatile, so the double-checked locking in getInstance never hands out a partly constructed
     * instance.
     */
    private static volatile ObterexGoogleiabHelper INSTANCE;
    private ObterexGoogleiabHelper() {
        // Uses the current activity as context and this object as listener; enablePendingPurchases
        // lets PENDING purchases come back, and handlePurchase reports those as failures for
        // one-time products.
        this.mBillingClient = BillingClient.newBuilder(ContextUtils.getCurrentActivity())
                .setListener(this)
                .enablePendingPurchases()
                .build();
    }
    /**
     * The unsynchronized check skips the lock once the instance exists, and the second check
     * inside the lock stops two threads from each creating one.
     */
    public static ObterexGoogleiabHelper getInstance() {
        if (INSTANCE == null) {
            synchronized (ObterexGoogleiabHelper.class) {
                if (INSTANCE == null)
                    INSTANCE = new ObterexGoogleiabHelper();
            }
        }
        return INSTANCE;
    }
    @Override
    public void initialize(JSONObject data) throws Exception {
        // A later call with a different config is ignored once initialized.
        if (this.isHelperInitialized()) {
            return;
        }

        // getString and getJSONArray throw JSONException on a missing key, so the method throws
        // before helperInitialized is set.
        paymentAppId = data.getString("payment_app_id");
        // A global payment endpoint set on ObterexSdk takes precedence over payment_server_url in
        // the config.
        if (ObterexSdk.paymentServerEndpoint != null) {
            paymentServerUrl = ObterexSdk.paymentServerEndpoint;
        } else {
            paymentServerUrl = data.getString("payment_server_url");
        }
        productIds = data.getJSONArray("products");

        helperConfig = data;
        helperInitialized = true;
        KGLog.i(LOG_TAG, "[initialize]==> ", data);
        KGLog.i(LOG_TAG, "[initialize]==> paymentServerUrl: ", paymentServerUrl);
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Loading is asynchronous; the outcome arrives later through onInitializeSuccess or
     * onInitializeError.
     */
    public void startHelper() {
        getProductsInfo();
    }

    @Override
    public boolean canMakePurchases() {
        // Reflects only whether product details loaded; the billing connection itself is not
        // checked here.
        return helperStarted;
    }

    /**
     * throughCargo becomes the developer payload of the two-argument buy, and serverId is kept for
     * the receipt request.
     */
    public void buy(String productId,String serverId,String throughCargo) {
        KGLog.i_F(LOG_TAG, "[ObterexGoogleiabHelper|buy]==> buy with productId: {0} serverId: {1} throughCargo: {2}", productId,serverId,throughCargo);
        this.requestServerId = serverId;
        this.productId = productId;
        this.orderId = throughCargo;
        buy(productId, throughCargo);
    }

    public void buy(String productId, String developerPayload) {
        this.productId = productId;
        this.orderId = developerPayload;

        // The product fields are stored before this check, so getPayProductInfo still reports the
        // attempted product when the buy fails here.
        if (!helperStarted) {
            delegate.onPurchaseError(ObterexError.GoogleIabFailedToBuy);
            return;
        }

        execute(new Runnable() {
            @Override
            public void run() {
                // Only skus whose details loaded during startHelper can be bought; an unknown id
                // fails at once.
                final SkuDetails skuDetails = mSkuDetailMap.get(productId);
                if (skuDetails != null) {
                    Activity activity = KGTools.getActivity();
                    // The payload goes into the account-id field, and sendRequest and
                    // consumePurchase read it back from the purchase's account identifiers as
                    // throughCargo.
                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                            .setSkuDetails(skuDetails)
                            .setObfuscatedAccountId(developerPayload)
                            .build();
                    // The launch result is not checked; the purchase outcome arrives later in
                    // onPurchasesUpdated.
                    mBillingClient.launchBillingFlow(activity, billingFlowParams);
                } else {
                    delegate.onPurchaseError(ObterexError.GoogleIabFailedToBuy);
                }
            }
        });
    }

    /**
     * Tells callers whether getSubsForProductId has owned-subscription data behind it.
     */
    public boolean CanCheckSubsStatus() {
        return canCheckSubsStatus;
    }

    /**
     * Returns the auto-renewing flag of the cached purchase for the product, and false for an
     * empty id, an empty cache or an unknown product.
     */
    public boolean getSubsForProductId(String productId) {
        if (TextUtils.isEmpty(productId) || mSubPurchaseMap.isEmpty()) {
            return false;
        }
        Purchase purchase = mSubPurchaseMap.get(productId);
        if (purchase == null) {
            return false;
        } else {
            return purchase.isAutoRenewing();
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        KGLog.i_F(LOG_TAG, "[KGGooglePayment|onPurchasesUpdated]==> code:{0}, msg:{1}", billingResult.getResponseCode(), billingResult.getDebugMessage());
        ObterexError purchaseError = null;
        switch (billingResult.getResponseCode()) {
            case BillingClient.BillingResponseCode.OK:
                // Each purchase in the update goes through handlePurchase, which may send it to
                // the payment server.
                for (Purchase purchase : purchases) {
                    handlePurchase(purchase);
                }
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                purchaseError = ObterexError.GoogleIabUserCanceled;
                break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                purchaseError = ObterexError.GoogleIabItemUnavailable;
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                purchaseError = ObterexError.GoogleIabAlreadyOwned;
                break;
            // All of these codes collapse into one generic buy failure.
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                purchaseError = ObterexError.GoogleIabFailedToBuy;
                break;
        }

        // Codes not listed above, such as ERROR, leave purchaseError null, so no delegate callback
        // is made.
        if (purchaseError != null) {
            delegate.onPurchaseError(purchaseError);
        }
    }

    /**
     * Signals that one sku-details query finished, whether or not it succeeded, so the two queries
     * can be chained.
     */
    public interface FinishListener {
        void onFinish();
    }
    private void getProductsInfo() {
        final List<String> skuList = new ArrayList<>();
        final List<String> subsList = new ArrayList<>();
        for (int i = 0; i < productIds.length(); i++) {
            String item = productIds.optString(i);
            // For example "vip_subscription_month" goes to the subscription list and "gems_100" to
            // the one-time list.
            if (item.contains("subscription")) {
                subsList.add(item);
            } else {
                skuList.add(item);
            }
        }

        // A fresh map per call, so details from an earlier start do not linger.
        mSkuDetailMap = new HashMap<>();

        // The subscription query starts from the one-time query's callback, so
        // checkSkuDetailsAndCallback runs once, after both have finished.
        getSkuDetails(BillingClient.SkuType.INAPP, skuList, new FinishListener() {
            @Override
            public void onFinish() {
                getSkuDetails(BillingClient.SkuType.SUBS, subsList, new FinishListener() {
                    @Override
                    public void onFinish() {
                        checkSkuDetailsAndCallback();
                    }
                });
            }
        });
    }

    private void getSkuDetails(final String type, final List<String> list, final FinishListener listener) {
        // An empty list finishes at once, so the chain still reaches checkSkuDetailsAndCallback.
        if (list == null || list.isEmpty()) {
            listener.onFinish();
            return;
        }

        execute(new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams params = SkuDetailsParams.newBuilder()
                        .setSkusList(list)
                        .setType(type)
                        .build();

                // 根据productId 去GP商店查询productId信息
                mBillingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailList) {
                        KGLog.i(LOG_TAG, "[KGGooglePaymentHelper|getSkuDetails]==> skuDetailList: " + skuDetailList);
                        // A non-OK code or an empty list adds nothing but still calls onFinish, so
                        // a failed query only shrinks the product set.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailList != null && !skuDetailList.isEmpty()) {
                            for (SkuDetails skuDetails : skuDetailList) {
                                mSkuDetailMap.put(skuDetails.getSku(), skuDetails);
                            }
                        }
                        listener.onFinish();
                    }
                });
            }
        });

    }

    private void checkOwnedPurchases() {
        execute(new Runnable() {
            @Override
            public void run() {
                // queryPurchases is a blocking call in the billing library, so both queries are
                // handed to ThreadUtil.start rather than run inline.
                ThreadUtil.start(new Runnable() {
                    @Override
                    public void run() {
                        {
                            // Owned one-time purchases are those not yet consumed, so each goes
                            // through handlePurchase and the server again.
                            Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
                            if (purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchasesResult.getPurchasesList() != null && !purchasesResult.getPurchasesList().isEmpty()) {
                                for (Purchase purchase : purchasesResult.getPurchasesList()) {
                                    handlePurchase(purchase);
                                }
                            }
                        }
                        {
                            // Active subscriptions come back on every query; handlePurchase uses
                            // the local cache so only new or changed orders reach the server.
                            Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
                            if (purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchasesResult.getPurchasesList() != null && !purchasesResult.getPurchasesList().isEmpty()) {
                                for (Purchase purchase : purchasesResult.getPurchasesList()) {
                                    handlePurchase(purchase);
                                }
                                canCheckSubsStatus = true;
                            }
                        }
                    }
                });
            }
        });
    }

    private void handlePurchase(Purchase purchase) {
        // Purchases for skus without loaded details are dropped without any callback.
        SkuDetails skuDetails = mSkuDetailMap.get(purchase.getSku());
        if (skuDetails == null)
            return;

        if (BillingClient.SkuType.INAPP.equals(skuDetails.getType())) {
            // A PENDING or unspecified state reports a failure and the purchase is not sent.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                sendRequest(purchase);
            } else {
                delegate.onPurchaseError(ObterexError.GoogleIabFailedToBuy);
            }
        } else {

            //放到订阅商品Map中
            mSubPurchaseMap.put(purchase.getSku(), purchase);

            // 处理订阅商品
            boolean isInPurchase = isInPurchaseListSP(purchase);
            // isInPurchaseListSP also writes the purchase into the cache, so a subscription order
            // with a given order id and purchase time is sent once.
            if (!isInPurchase){//存储证明是一次新的订阅 还没进入服务器
                sendRequest(purchase);
            }
        }
    }


    private void checkSkuDetailsAndCallback() {
        // With no product details at all, initialization fails and helperStarted stays false, so
        // every buy reports GoogleIabFailedToBuy.
        if (mSkuDetailMap == null || mSkuDetailMap.isEmpty()) {
            delegate.onInitializeError(ObterexError.InitGoogleIabFailed);
            return;
        }

        helperStarted = true;

        // Owned purchases are queried asynchronously as soon as the helper starts, while the
        // product list is returned below.
        checkOwnedPurchases();

        // Products are listed in HashMap order, not in the configured order.
        JSONArray productsJsonArray = new JSONArray();
        for (SkuDetails skuDetail : mSkuDetailMap.values()) {
            productsJsonArray.put(toProductInfo(skuDetail));
        }
        delegate.onInitializeSuccess(productsJsonArray);
    }
    /*
     * 把skuDetail解析成json
     */
    public static JSONObject toProductInfo(SkuDetails skuDetail) {
        // Builds each product entry handed to onInitializeSuccess; if a put fails, the entry keeps
        // only the fields set before it.
        JSONObject skuDetailJson = new JSONObject();
        try {
            skuDetailJson.put("productId", skuDetail.getSku());

            skuDetailJson.put("title", skuDetail.getTitle());
            skuDetailJson.put("description", skuDetail.getDescription());
            skuDetailJson.put("price_currency_code", skuDetail.getPriceCurrencyCode());
            // 包含货币符号，例如 符号
            skuDetailJson.put("price", skuDetail.getPrice());
            // 转化为0.000001后的值，display_price为5.9元，这里计算后的值则为5900000
            skuDetailJson.put("price_amount_micros", skuDetail.getPriceAmountMicros());
        } catch (Exception e) {
            KGLog.e(LOG_TAG, "");
        }
        return skuDetailJson;
    }

    @Override
    public void onStart() {
        super.onStart();
        KGLog.i(LOG_TAG, "[onStart]");
        // Skips the refresh until startHelper has succeeded, or after onDestroy has cleared the
        // client.
        if (mBillingClient == null || !helperStarted || mSkuDetailMap == null || mSubPurchaseMap == null) return;
        //每一次游戏进入前台都从GP服务查询已购商品和订阅列表
        checkOwnedPurchases();
    }

    /**
     * sendRequest 是服务器交互的时候使用,purchase         当次购买订单信息
     *
     * @param purchase
     */
    private void sendRequest(final Purchase purchase) {
        // Worked count: the first call stores 1, each network error calls back in and stores 2 and
        // then 3, and the fourth call finds 3 equal to RESEND_TIME, clears the entry and reports
        // FailedToConnectPaymentServer, so at most three requests go out per purchase.
        int resendCount = 0;
        if (resendCounter.containsKey(purchase)) {
            resendCount = resendCounter.get(purchase);
        }

        // 达到重试最大次数 都认为是失败 不再重试了
        if (resendCount == RESEND_TIME) {
            KGLog.w(LOG_TAG, "[sendRequest]==> Send request failed");
            resendCounter.remove(purchase);
            delegate.onPurchaseError(ObterexError.FailedToConnectPaymentServer);
            return;
        } else {
            resendCounter.put(purchase, ++resendCount);
        }

        final String productId = purchase.getSku();
        final SkuDetails skuDetails = mSkuDetailMap.get(productId);
        // Checked again because the error listener re-enters sendRequest and the details map can
        // be rebuilt between attempts.
        if (skuDetails == null) {
            delegate.onPurchaseError(ObterexError.GoogleIabFailedToBuy);
            return;
        }

        final String throughCargo;
        AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();// 我们传入的String --- > developerPayload
        // Falls back to an empty string when the purchase has no account identifiers.
        throughCargo = accountIdentifiers != null ? accountIdentifiers.getObfuscatedAccountId() : "";


        final HashMap<String, String> params = receiptParams(purchase, skuDetails, throughCargo);
        params.put("appid", paymentAppId);
        // appservid is sent only after the three-argument buy has set a server id.
        if (requestServerId != null){
            params.put("appservid", requestServerId);
        }

        KGLog.i(LOG_TAG, "[sendRequest]==> Buy sendRequest parameters: ", params);

        // A new request queue is created for each attempt, using the current activity as context.
        RequestQueue requestQueue = Volley.newRequestQueue(ContextUtils.getCurrentActivity());


        // 监控代码 主要用于统计payment service url请求数据,请误改动
        {
            // The url, request id and start time are fixed per attempt, so each monitoring record
            // pairs one request with its own outcome.
            final String url = paymentServerUrl;
            final String requestId = UUID.randomUUID().toString();
            final long startTs = System.currentTimeMillis();
            Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {

                    try {
                        // Any status other than 1 counts as a rejected receipt; the purchase is
                        // still consumed, with null data, so consumePurchase ends in
                        // UnsuccessfulPaymentResponsedata instead of success.
                        if (jsonObject.getInt("status") != 1) {
                            KGLog.w(LOG_TAG, "[sendRequest|onResponse]==> Failed to send request: " + jsonObject.toString());
                            //虽然收据验证失败，但是还是要调用 consumePurchase
                            // 收据验证失败，调用ObterexError.UnsuccessfulPaymentResponsedata，不影响消耗流程
                            consumePurchase(purchase, null);
                            ObterexBi.getInstance().traceSDKLogEvent(ObterexBi.SDKLogLevel.error,"[ObterexGoogleiabHelper] payment sendRequest response error = "+jsonObject.toString());
                            return;
                        }
                        KGLog.i(LOG_TAG, "[sendRequest|onResponse]==> Request sent, try to consume purchase");

                        // getJSONObject throws when data is missing, which lands in the catch
                        // below with no consume and no delegate callback.
                        JSONObject data = jsonObject.getJSONObject("data");

                        // Subscriptions cannot be consumed, so they are acknowledged; one-time
                        // products go to consumePurchase together with the server data.
                        if (BillingClient.SkuType.SUBS.equals(skuDetails.getType())) {
                            // Called again only to record the order in the local cache; its return
                            // value is not used here.
                            isInPurchaseListSP(purchase);
                            String product_id = purchase.getSku();
                            String order_id = throughCargo;
                            ObterexSdk.logPayment(purchase.getOrderId(), purchase.getSku(), throughCargo, data);
                            //订阅商品收据验证成功 调用onPurchaseSuccess
                            delegate.onPurchaseSuccess(product_id,order_id);

                            KGLog.i(LOG_TAG, "[sendRequest|onResponse]==> Subs Purchase consumed");
                            //确认购买完成
                            AcknowledgePurchaseParams acknowledgePurchaseParams =
                                    AcknowledgePurchaseParams.newBuilder()
                                            .setPurchaseToken(purchase.getPurchaseToken())
                                            .build();
                            // The acknowledge result is ignored, since success was already
                            // reported above.
                            mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                                @Override
                                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                }
                            });
                        }else{
                            consumePurchase(purchase, data);
                        }
                    } catch (JSONException e) {
                        KGLog.w(LOG_TAG, "[sendRequest|onResponse|catch]==> Send request failed json exception, try to re-send", e);
                        ObterexBi.getInstance().traceSDKLogEvent(ObterexBi.SDKLogLevel.error,"[ObterexGoogleiabHelper] payment sendRequest jsonexception = "+e.toString());
                    } finally {
                        // Runs after success and after a JSON failure alike, so the attempt
                        // counter is cleared on any server response; responseLength is the number
                        // of top-level keys in the response.
                        resendCounter.remove(purchase);
                        long endTs = System.currentTimeMillis();
                        int cost = (int) (endTs - startTs);
                        int responseLength = jsonObject.length();
                        ObterexRum.getInstance().traceServiceMonitoring("google-iab-request",url,"success",cost,0,responseLength,"",requestId,"sdk",startTs,endTs);
                    }
                }
            };
            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    KGLog.e(LOG_TAG, "[sendRequest|onErrorResponse]==> Send request failed, try to re-send111");
                    // Retries first: sendRequest raises the attempt count and either sends again
                    // or, at the limit, reports FailedToConnectPaymentServer.
                    sendRequest(purchase);
                    //上报打点到BI
                    try{
                        JSONObject json = new JSONObject();
                        // Uses the HTTP status when a response arrived, otherwise the SDK's
                        // connection-failure code.
                        JsonUtil.put(json, "error_code", volleyError.networkResponse == null ? ObterexError.FailedToConnectPaymentServer.getIntValue() : volleyError.networkResponse.statusCode);
                        JsonUtil.put(json, "error_message", volleyError.getMessage());
                        JsonUtil.put(json, "url", paymentServerUrl);
                        JsonUtil.put(json, "channel", "GooglePay");
                        JsonUtil.put(json, "product_id", productId);
                        // Micros to units, for example 5990000 becomes "5.99"; the product and
                        // paid amounts both use the same list price.
                        JsonUtil.put(json, "product_amount", ""+(skuDetails.getPriceAmountMicros() / 1000000.0d));
                        JsonUtil.put(json, "paid_amount", ""+(skuDetails.getPriceAmountMicros() / 1000000.0d));
                        JsonUtil.put(json, "product_currency", skuDetails.getPriceCurrencyCode());
                        JsonUtil.put(json, "paid_currency", skuDetails.getPriceCurrencyCode());
                        JsonUtil.put(json, "order_id", throughCargo);
                        JsonUtil.put(json, "transaction_id", purchase.getOrderId());
                        ObterexBi.getInstance().traceMonitoringLog("payment_callback", json.toString());
                    }catch (Exception e) {
                        KGLog.w("ObterexGoogleiabHelper", e.getMessage());
                    }
                    ObterexBi.getInstance().traceSDKLogEvent(ObterexBi.SDKLogLevel.error,"[ObterexGoogleiabHelper] payment sendRequest VolleyError = "+volleyError.toString());
                    long endTs = System.currentTimeMillis();
                    int cost = (int)(endTs - startTs);
                    ObterexRum.getInstance().traceServiceMonitoring("google-iab-request",url,"failure",cost,0,0,"",requestId,"sdk",startTs,endTs);
                }
            };
            final ObterexJsonRequest jsonRequest = new ObterexJsonRequest(url, params, listener, errorListener);
            // 20000 ms per attempt.
            jsonRequest.setTimeoutMillis(20000);
            jsonRequest.addHeader("Fp-Device-Token",ObterexSdk.fp_device_token);
            requestQueue.add(jsonRequest);
        }
    }

    /** The receipt's parameters for a payment server (the fpiap helper sends them too). */
    public static HashMap<String, String> receiptParams(Purchase purchase, SkuDetails skuDetails, String throughCargo) {
        // The purchase's original JSON and its signature go to the server unchanged, as
        // signed_data and signature.
        final String signature = purchase.getSignature();
        final String signedData = purchase.getOriginalJson();
        final HashMap<String, String> params = new HashMap<>();
        params.put("uid", ContextUtils.getCurrentUser().getUid());
        params.put("product_id", purchase.getSku());
        params.put("signature", signature);
        params.put("signed_data", signedData);
        params.put("through_cargo", throughCargo);
        if (skuDetails != null) {
            // The list price in units, for example 990000 micros gives "0.99"; amount and
            // currency_code are left out when skuDetails is null.
            params.put("amount", "" + (skuDetails.getPriceAmountMicros() / 1000000.0));
            params.put("currency_code", skuDetails.getPriceCurrencyCode());
        }

        try {
            JSONObject extension_json = new JSONObject();
            // extension is always sent, as "{}" when no package channel is set.
            if (ObterexSdk.getPackageChannel()!=null){
                extension_json.put("package_channel", ObterexSdk.getPackageChannel());
            }
            params.put("extension",extension_json.toString() );
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return params;
    }

    /**
     * 消耗商品 操作pchase使用
     *
     * @param purchase
     */
    private void consumePurchase(final Purchase purchase, final JSONObject data) {
        execute(new Runnable() {
            @Override
            public void run() {
                ConsumeParams consumeParams =
                        ConsumeParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();

                // Consuming lets the one-time product be bought again; the result is reported only
                // after the store answers.
                mBillingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            String throughCargo;
                            AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
                            // Read again from the purchase, which gives the same value sendRequest
                            // sent.
                            throughCargo = accountIdentifiers == null ? "" : accountIdentifiers.getObfuscatedAccountId();
                            KGLog.i_F(LOG_TAG, "[ObterexGoogleiabHelper|consumePurchase]==> consumePurchase success: productId: {0} throughCargo: {1}", purchase.getSku(),throughCargo);
                            // data is null only when the server rejected the receipt, so a
                            // successful consume then still ends in an error callback.
                            if (data != null) {
                                ObterexSdk.logPayment(purchase.getOrderId(), purchase.getSku(), throughCargo, data);
                                delegate.onPurchaseSuccess(purchase.getSku(),throughCargo);
                            } else {
                                //收据验证失败，消耗后回调错误
                                delegate.onPurchaseError(ObterexError.UnsuccessfulPaymentResponsedata);

                            }
                        } else {
                            // A failed consume leaves the purchase owned, so the next
                            // checkOwnedPurchases sends it to the server again.
                            delegate.onPurchaseError(ObterexError.GoogleIabFailedToConsume);
                            KGLog.w(LOG_TAG, "[consumePurchase]==> Failed to consume purchase: " + billingResult.getDebugMessage());
                            ObterexBi.getInstance().traceSDKLogEvent(ObterexBi.SDKLogLevel.error,"[ObterexGoogleiabHelper] consumePurchase onConsumeFinished failed");
                        }
                    }
                });
            }
        });
    }


    /**
     * 操作订单时调用
     * sdk支付回调获取支付支付商品信息信息
     * @return
     */
    public JSONObject getPayProductInfo(){
        // Uses the product and order from the latest buy call and the current details map.
        return getPayProductInfo(productId, orderId, mSkuDetailMap);
    }

    /** The same for another helper's product, order and store details. */
    public static JSONObject getPayProductInfo(String productId, String orderId, HashMap<String, SkuDetails> skuDetailMap){
        SkuDetails skuDetails = null;
        JSONObject jsonObject = new JSONObject();
        // An empty product id yields an empty object; an unknown product or a null map yields only
        // product_id and order_id.
        if (!TextUtils.isEmpty(productId)){
            skuDetails = skuDetailMap != null ? skuDetailMap.get(productId) : null;
            JsonUtil.put(jsonObject, "product_id", productId);
            JsonUtil.put(jsonObject, "order_id", orderId);
            if (skuDetails!=null){
                JsonUtil.put(jsonObject, "product_amount", ""+(skuDetails.getPriceAmountMicros() / 1000000.0d));
                JsonUtil.put(jsonObject, "paid_amount", ""+(skuDetails.getPriceAmountMicros() / 1000000.0d));
                JsonUtil.put(jsonObject, "product_currency", skuDetails.getPriceCurrencyCode());
                JsonUtil.put(jsonObject, "paid_currency", skuDetails.getPriceCurrencyCode());
            }
            return jsonObject;
        }
        return jsonObject;
    }


    /**
     * 主要存储订阅的订单信息，process重新拉取时候使用
     * @return
     */
    private ArrayList<SubPurchase> getCachePurchaseFromSP() {
        // Returns null both when nothing is stored and when deserialization fails, and
        // isInPurchaseListSP treats both as an empty cache.
        String json = LocalStorageUtils.getSubscriptionLocalSave(KEY_GOOGLE_SUBS_LIST);
        KGLog.i(LOG_TAG, "[getCachePurchaseFromSP]==> subsJson: ", json);
        if (json != null) {
            ArrayList<SubPurchase> cacheSubsList = new ArrayList<>();
            try {
                // The deserialized object is cast to a SubPurchase list without a check; in this
                // class only savePurchaseTosp writes this key.
                cacheSubsList.addAll((ArrayList<SubPurchase>) ObjectSerializer.deserialize(json));
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            return cacheSubsList;
        }
        return null;
    }

    private void savePurchaseTosp(ArrayList<SubPurchase> cacheSubsList) {
        try {
            // Failures are only printed, so after a failed save the same subscription order can be
            // sent again later.
            String serialize = ObjectSerializer.serialize(cacheSubsList);
            LocalStorageUtils.saveSubscriptionToLocal(KEY_GOOGLE_SUBS_LIST, serialize);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 处理订阅商品
     *
     * @param purchase
     */
    private boolean isInPurchaseListSP(Purchase purchase) {
        // 缓存GooglePURCHASE到SP里
        ArrayList<SubPurchase> cacheSubsList = getCachePurchaseFromSP();

        // Returns true only for a purchase already cached with the same product, order id and
        // purchase time; every false result also writes the purchase into the cache.
        if (cacheSubsList == null || cacheSubsList.size() <= 0) {
            //说明sp中没有旧的订阅、直接加入
            ArrayList<SubPurchase> cache = new ArrayList<>();
            SubPurchase subPurchase = new SubPurchase();
            subPurchase.setOrderId(purchase.getOrderId());
            subPurchase.setProductId(purchase.getSku());
            subPurchase.setPurchaseDate(purchase.getPurchaseTime());
            cache.add(subPurchase);
            savePurchaseTosp(cache);
            return false;//走支付逻辑
        } else {
            //证明本地有订阅 再查找里面是否有同一个订阅
            for (SubPurchase item : cacheSubsList
            ) {
                // Order id and time are compared as one joined string, for example order "A1" at
                // time 1000 gives "A11000".
                String saveItem = item.getOrderId() + item.getPurchaseDate();
                String buyItem = purchase.getOrderId() + purchase.getPurchaseTime();
                // At most one entry per product is kept, because a newer order replaces the old
                // one.
                if (item.getProductId().equals(purchase.getSku())) {
                    //找到了同一个订阅id、一般是重新调用checkOwnedPurchases
                    if (saveItem.equals(buyItem)) {
                        //订单号和购买时间也一致，证明真的来自process进程重新拉去
                        return true; // 丢弃逻辑走完
                    } else {
                        // 存储信息更新
                        cacheSubsList.remove(item);
                        // The method returns right after removing the item, so the list is never
                        // iterated again after being changed.
                        SubPurchase subPurchase = new SubPurchase();
                        subPurchase.setOrderId(purchase.getOrderId());
                        subPurchase.setProductId(purchase.getSku());
                        subPurchase.setPurchaseDate(purchase.getPurchaseTime());
                        cacheSubsList.add(subPurchase);
                        savePurchaseTosp(cacheSubsList);
                        return false; // 走支付逻辑
                    }
                }

            }
            // 这里能走说明本次点击的是一个新的订阅，sp不为空、但是没找到有同样 productid
            SubPurchase subPurchase = new SubPurchase();
            // Reached when the cache holds only other products, so the list grows by one entry.
            subPurchase.setOrderId(purchase.getOrderId());
            subPurchase.setProductId(purchase.getSku());
            subPurchase.setPurchaseDate(purchase.getPurchaseTime());
            cacheSubsList.add(subPurchase);
            savePurchaseTosp(cacheSubsList);
            return false;//走支付逻辑
        }
    }

    @Override
    public void onDestroy() {
        // The client is dropped, not rebuilt; onStart's null check then skips the owned-purchase
        // refresh.
        if (mBillingClient != null) {
            mBillingClient.endConnection();
            helperStarted = false;
            isBindSuccess = false;
            mBillingClient = null;
        }
    }
}
