/*
 * Bridges Google in-app billing between Unity and ObterexGoogleiabHelper. Unity names a receiving
 * game object, then calls startHelper, which installs the delegate before starting the helper. buy
 * and the subscription queries forward to the helper singleton. Results come back asynchronously
 * through GoogleiabDelegate as UnitySendMessage calls to that object. Purchase errors other than a
 * payment server connection failure are also reported to BI as a "pay" monitoring log.
 */
package com.obterex.sdk.unity3d;

import com.obterex.sdk.ObterexError;
import com.obterex.sdk.bi.ObterexBi;
import com.obterex.sdk.payment.googleiab.ObterexGoogleiabHelper;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;

public class ObterexGoogleiabWrapper {

    /**
     * Name of the Unity object that receives every payment callback; delegate methods read it when
     * they fire, so it has to be set before the helper can produce any result.
     */
    private static String gameObject;

    public static void setGameObject(String gameObject) {
        ObterexGoogleiabWrapper.gameObject = gameObject;
    }

    public static void startHelper() {
        // The delegate is set before startHelper so that initialization results raised during
        // start-up have a receiver.
        ObterexGoogleiabHelper.getInstance().setDelegate(new GoogleiabDelegate());
        ObterexGoogleiabHelper.getInstance().startHelper();
    }

    public static boolean canMakePurchases() {
        return ObterexGoogleiabHelper.getInstance().canMakePurchases();
    }

    public static void buy(final String productId, String cargo) {
        KGLog.i("[sdk-log-tools]", "[ObterexGoogleiabWrapper | buy | 1]");
        ObterexGoogleiabHelper.getInstance().buy(productId, cargo);
    }

    public static boolean getSubsRenewing(final String productId) {
        return ObterexGoogleiabHelper.getInstance().getSubsForProductId(productId);
    }
    public static boolean canCheckSubs(){
        return ObterexGoogleiabHelper.getInstance().CanCheckSubsStatus();
    }

    /**
     * Overload that also hands a package name to the helper; the two-argument buy does not pass
     * one.
     */
    public static void buy(final String productId, String cargo, final String packageName) {
        KGLog.i("[sdk-log-tools]", "[ObterexGoogleiabWrapper | buy | 2]");
        ObterexGoogleiabHelper.getInstance().buy(productId, cargo, packageName);
    }

    private static class GoogleiabDelegate implements ObterexGoogleiabHelper.Delegate {
        @Override
        public void onInitializeSuccess(JSONArray badProductIds) {
            try {
                KGLog.d("sdk-log-google", "[GoogleiabDelegate|onInitializeSuccess]");
                // A null list of bad product ids becomes an empty string, so Unity always receives
                // a string payload.
                String badProductIdsJson = (badProductIds == null) ? "" : badProductIds.toString();
                UnityPlayer.UnitySendMessage(gameObject, "OnPaymentInitializeSuccess", badProductIdsJson);
            } catch (Exception e) {
                ObterexError err = ObterexError.InitGoogleIabFailed;
                UnityPlayer.UnitySendMessage(gameObject, "OnPaymentInitializeError", err.toJsonString());
                e.printStackTrace();
            }
        }

        @Override
        public void onInitializeError(ObterexError error) {
            UnityPlayer.UnitySendMessage(gameObject, "OnPaymentInitializeError", error.toJsonString());
        }

        @Override
        public void onPurchaseSuccess(String productId, String cargo) {
            // JSONObject.quote escapes both values, and String.valueOf turns a null cargo into
            // "null", so product "gem_1" with null cargo yields {"product_id": "gem_1",
            // "through_cargo": "null"}.
            String content = String.format("{\"product_id\": %s, \"through_cargo\": %s}",
                    JSONObject.quote(productId), JSONObject.quote(String.valueOf(cargo))
            );
            KGLog.i("[sdk-log-tools]", "[ObterexGoogleiabWrapper | onPurchaseSuccess] ==> " + content);
            UnityPlayer.UnitySendMessage(gameObject, "OnPaymentPurchaseSuccess", content);
        }

        @Override
        public void onPurchaseError(ObterexError error) {
            String content = error.toJsonString();
            KGLog.i("[sdk-log-tools]", "[ObterexGoogleiabWrapper | onPurchaseError] ==> " + content);
            // Unity is told of the error before the BI report is built, so a failure in the report
            // cannot stop the game from hearing about it.
            UnityPlayer.UnitySendMessage(gameObject, "OnPaymentPurchaseError", content);

            try {
                // Failures to reach the payment server are sent to Unity but skipped for the BI
                // report.
                if (error == ObterexError.FailedToConnectPaymentServer) {
                    return;
                }
                // Keys missing from the pay product info become empty strings through optString;
                // any exception here, such as a null info object, is caught and logged only as a
                // warning.
                JSONObject payProductInfo = ObterexGoogleiabHelper.getInstance().getPayProductInfo();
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
                KGLog.w("ObterexGoogleiabHelper", e.getMessage());
            }
        }
    }

}
