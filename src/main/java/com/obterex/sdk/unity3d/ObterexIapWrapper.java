/*
 * Bridges a second purchase path, ObterexFpiapHelper, between Unity and the game. startHelper only
 * starts the helper, so results reach Unity only if setGameObject ran first. buy forwards the
 * product id, name, type and a through cargo string to the helper singleton. Results return
 * through ObterexIapDelegate as UnitySendMessage calls. Purchase errors other than a payment
 * server connection failure are also logged to BI as "pay" monitoring events.
 */
package com.obterex.sdk.unity3d;

import com.obterex.sdk.ObterexError;
import com.obterex.sdk.bi.ObterexBi;
import com.obterex.sdk.payment.fpiap.ObterexFpiapHelper;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Unity bridge over ObterexFpiapHelper. Unlike the Google IAB wrapper, the delegate is installed
 * in setGameObject, not in startHelper.
 */
public class ObterexIapWrapper {


/**
 * Unity object that receives every purchase callback; the delegate reads it at the moment each
 * callback fires.
 */
private static String gameObject;

    public static void setGameObject(String gameObject) {
        ObterexIapWrapper.gameObject = gameObject;
        // Each call installs a fresh delegate instance on the helper singleton, so setting the
        // game object again also re-registers the listener.
        ObterexFpiapHelper.getInstance().setDelegate(new ObterexIapWrapper.ObterexIapDelegate());
    }

    public static void startHelper() {
        ObterexFpiapHelper.getInstance().startHelper();
    }

    public static boolean canMakePurchases() {
        return ObterexFpiapHelper.getInstance().canMakePurchases();
    }

    public static void buy(final String productId, String productName, String productType, String throughCargo) {
        // The through cargo is appended directly to the log line with no separator.
        KGLog.i("[sdk-log-tools]", "[ObterexGoogleiabWrapper | buy | 3]"+throughCargo);
        ObterexFpiapHelper.getInstance().buy(productId, productName, productType, throughCargo);
    }

    public static boolean getSubsRenewing(final String productId) {
        return ObterexFpiapHelper.getInstance().getSubsForProductId(productId);
    }
    public static boolean canCheckSubs(){
        return ObterexFpiapHelper.getInstance().CanCheckSubsStatus();
    }

    private static class ObterexIapDelegate implements ObterexFpiapHelper.ObterexIapListener {
        public void onInitializeSuccess(JSONArray badProductIds) {
            try {
                KGLog.d("sdk-log-obterex", "[GoogleiabDelegate|onInitializeSuccess]");
                // A null list of bad product ids is sent as an empty string rather than omitted.
                String badProductIdsJson = (badProductIds == null) ? "" : badProductIds.toString();
                UnityPlayer.UnitySendMessage(gameObject, "OnPaymentInitializeSuccess", badProductIdsJson);
            } catch (Exception e) {
                // If building or sending the success message throws, Unity gets an initialize
                // error built from InitGoogleIabFailed instead.
                ObterexError err = ObterexError.InitGoogleIabFailed;
                UnityPlayer.UnitySendMessage(gameObject, "OnPaymentInitializeError", err.toJsonString());
                e.printStackTrace();
            }
        }

        public void onInitializeError(ObterexError error) {
            UnityPlayer.UnitySendMessage(gameObject, "OnPaymentInitializeError", error.toJsonString());
        }

        public void onPurchaseSuccess(String productId, String cargo) {
            // Both values pass through JSONObject.quote, so quotes in a cargo such as a"b arrive
            // escaped as "a\"b"; a null cargo becomes the string "null".
            String content = String.format("{\"product_id\": %s, \"through_cargo\": %s}",
                    JSONObject.quote(productId), JSONObject.quote(String.valueOf(cargo))
            );
            KGLog.i("[sdk-log-tools]", "[ObterexGoogleiabWrapper | onPurchaseSuccess] ==> " + content);
            UnityPlayer.UnitySendMessage(gameObject, "OnPaymentPurchaseSuccess", content);
        }

        public void onPurchaseError(ObterexError error) {
            String content = error.toJsonString();
            KGLog.i("[sdk-log-tools]", "[ObterexGoogleiabWrapper | onPurchaseError] ==> " + content);
            // Unity is notified before the BI report so that a failure while building the report
            // cannot suppress the callback.
            UnityPlayer.UnitySendMessage(gameObject, "OnPaymentPurchaseError", content);

            try {
                // A payment server connection failure skips the BI report but has already been
                // sent to Unity.
                if (error == ObterexError.FailedToConnectPaymentServer) {
                    return;
                }
                // Missing keys in the pay product info become empty strings via optString; any
                // exception in this block is caught and logged as a warning only.
                JSONObject payProductInfo = ObterexFpiapHelper.getInstance().getPayProductInfo();
                JSONObject jsonObject = new JSONObject();

                JsonUtil.put(jsonObject, "error_code", error.getIntValue());
                JsonUtil.put(jsonObject, "error_message", error.getErrorMsg());
                JsonUtil.put(jsonObject, "channel", "GooglePay");
                JsonUtil.put(jsonObject, "product_id", payProductInfo.optString("product_id"));
                JsonUtil.put(jsonObject, "order_id", payProductInfo.optString("order_id"));
                JsonUtil.put(jsonObject, "product_amount", payProductInfo.optString("product_amount"));
                JsonUtil.put(jsonObject, "paid_amount", payProductInfo.optString("paid_amount"));
                JsonUtil.put(jsonObject, "product_currency", payProductInfo.optString("product_currency"));
                JsonUtil.put(jsonObject, "paid_currency", payProductInfo.optString("paid_currency"));
                ObterexBi.getInstance().traceMonitoringLog("pay", jsonObject.toString());

            } catch (Exception e) {
                KGLog.w("ObterexFpiapHelper", e.getMessage());
            }
        }
    }

}
