/*
 * Sends signed POST requests to the passport server and reports each outcome to the caller's
 * listener, the BI log and RUM service monitoring. request first fills the caller's map with
 * device, app and game parameters. It then copies that map into a form body and signs the same
 * pairs with HMAC-SHA256 into an Authorization header. It posts with a 20 second timeout. The
 * start time, request id and service name are captured before the call, and both callbacks read
 * them to compute duration and tag the RUM event. The callback turns status 1 into onSuccess with
 * the data object, and any other status, a parse failure or a transport failure into an
 * ObterexError.
 */
package com.obterex.sdk.account;

import android.app.Activity;

import com.obterex.sdk.ObterexError;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.bi.ObterexBi;
import com.obterex.sdk.rum.ObterexRum;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.DeviceUtils;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.sdk.utils.RuntimeConstantsUtils;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.http.Callback;
import com.lorlabex.tools.http.KGRequest;
import com.lorlabex.tools.http.KGRequestBody;
import com.lorlabex.tools.http.KGResponse;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestHelper {
    private static final String LOG_TAG = RequestHelper.class.getSimpleName();

    /**
     * Shorthand that always targets the client passport endpoint.
     */
    public static void request(Map<String, String> parameters, final OnRequestListener listener) {
        request(parameters, false, listener);
    }

    /**
     * Mutates the caller's map. Base parameters are added first, so the logged parameter names,
     * body and signature all include them.
     */
    public static void request(Map<String, String> parameters, boolean isServerRequest, final OnRequestListener listener) {
        buildBaseParameters(parameters);
        // The flag picks the server endpoint when true and the client endpoint otherwise; nothing
        // else about the request changes.
        String url = isServerRequest ? RuntimeConstantsUtils.getPassportServerEndpoint() : RuntimeConstantsUtils.getPassportClientEndpoint();
        KGLog.i(LOG_TAG, "Request URL: ", url);
        // Only the names: the values hold credentials and device ids.
        KGLog.i(LOG_TAG, "Request parameters: ", parameters.keySet());
        // For example, method=login is reported to RUM as "login"; a map without a method key is
        // reported as "passport-request".
        final String rumServiceName = parameters.containsKey("method") ? parameters.get("method") : "passport-request";
        final String rumServiceUrl = url;
        // The fpid the request names, reported to RUM as the target user id (null when it names none).
        final String rumTargetUserId = parameters.get("fpid");
        // Captured once before sending so both callbacks share the same id and start time.
        final String rumRequestId = UUID.randomUUID().toString();
        final long rumRequestTs = System.currentTimeMillis();

        // Built after buildBaseParameters, so the posted body carries the same pairs that
        // makeSignatureV3 signs below.
        final KGRequestBody body = new KGRequestBody();
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            body.add(entry.getKey(), entry.getValue());
        }

        new KGRequest().url(url)
                .body(body)
                .post()
                .addHeader("Authorization", makeSignatureV3(parameters))
                .addHeader("Fp-Device-Token", ObterexSdk.fp_device_token) //Device token
                .post()
                .callback(new Callback() {
                    @Override
                    public void onResponse(KGResponse response) {
                        KGLog.i(LOG_TAG, "[request|KGHttp|success]==> ", response);
                        long rumResponseTs = System.currentTimeMillis();
                        // For example, a request sent at 1000 ms that is answered at 1350 ms gives
                        // a duration of 350.
                        int rumDuration = (int)(rumResponseTs - rumRequestTs);

                        try{
                            JSONObject json = response.toJSONObject();
                            int status = json.getInt("status");
                            // On success, a missing "data" object makes getJSONObject throw, so
                            // the call ends in the catch block and reports
                            // FailedToParseAccountResponse instead.
                            if (status == 1) {
                                listener.onSuccess(json.getJSONObject("data"));

                                int rumBytesReceived = response.string().length();
                                ObterexRum.getInstance().traceServiceMonitoring(rumServiceName, rumServiceUrl,
                                        "success", rumDuration, 0, rumBytesReceived,
                                        rumTargetUserId, rumRequestId, "sdk", rumRequestTs, rumResponseTs);
                            } else {
                                // A non-1 status without an "error" key also throws and ends in
                                // the catch block.
                                int errorCode = json.getInt("error");
                                ObterexError obterexError = ObterexError.fromCode(errorCode);
                                JSONObject errorData = json.optJSONObject("data");
                                // Only the account-canceled error gets the server's data object
                                // attached; every other code reaches the listener without it.
                                if (errorData != null && obterexError.getIntValue() == ObterexError.AccountCanceled.getIntValue()) {
                                    obterexError.setData(errorData);
                                }
                                listener.onError(obterexError);

                                ObterexBi.getInstance().traceSDKLogEvent(ObterexBi.SDKLogLevel.error, "[sdk-account][RequestHelper] passport onResponse error = " + ObterexError.fromCode(errorCode).toJsonString());

                                int rumBytesReceived = response.string().length();
                                // The RUM status names the server code, so error 1005 is reported
                                // as "success_errCode_1005", while the HTTP call itself counts as
                                // delivered.
                                ObterexRum.getInstance().traceServiceMonitoring(rumServiceName, rumServiceUrl,
                                        "success_errCode_" + errorCode, rumDuration, 0, rumBytesReceived,
                                        rumTargetUserId, rumRequestId, "sdk", rumRequestTs, rumResponseTs);
                            }
                        } catch (JSONException e) {
                            KGLog.e(LOG_TAG, "[RequestHelper|onResponse|catch]==> data parse failed", e);
                            listener.onError(ObterexError.FailedToParseAccountResponse);

                            int rumBytesReceived = response.string().length();
                            // The exception message becomes part of the RUM status string.
                            ObterexRum.getInstance().traceServiceMonitoring(rumServiceName, rumServiceUrl,
                                    "success_catch_" + e.getMessage(), rumDuration, 0, rumBytesReceived,
                                    rumTargetUserId, rumRequestId, "sdk", rumRequestTs, rumResponseTs);
                        }

                    }

                    // Transport-level failure: the listener always gets
                    // FailedToConnectToAccountServer, and RUM records the HTTP code and message
                    // with zero bytes received.
                    @Override
                    public void onError(KGResponse response) {
                        KGLog.e_F(LOG_TAG, "[request|KGHttp|error]==> ", response);
                        listener.onError(ObterexError.FailedToConnectToAccountServer);

                        ObterexBi.getInstance().traceSDKLogEvent(ObterexBi.SDKLogLevel.error, "[sdk-account][RequestHelper] passport onErrorResponse VolleyError = " + response.toString());

                        long rumResponseTs = System.currentTimeMillis();
                        int rumDuration = (int)(rumResponseTs - rumRequestTs);
                        ObterexRum.getInstance().traceServiceMonitoring(rumServiceName, rumServiceUrl,
                                "failure_code_" + response.code() + "_msg_" + response.message(), rumDuration, 0, 0,
                                rumTargetUserId, rumRequestId, "sdk", rumRequestTs, rumResponseTs);
                    }
                })
                .timeout(20000)
                .start();
    }

    /**
     * An existing "l" value is kept, but the other keys set here replace any value the caller put
     * under the same name.
     */
    private static void buildBaseParameters(Map<String, String> parameters) {
        Activity activity = ContextUtils.getCurrentActivity();

        if (!parameters.containsKey("l")) {
            parameters.put("l", DeviceUtils.getLanguage(Locale.getDefault()));
        }

        // Each device value is added only when DeviceUtils returns non-null, so the key is absent
        // rather than null.
        String imei = DeviceUtils.getDeviceId(activity);
        if (imei != null) {
            parameters.put("imei", imei);
        }

        String androidId = DeviceUtils.getAndroidId(activity);
        String macAddress = DeviceUtils.getMacAddress(activity);
        // Without an Android id, none of android_id, origin_guid or guid are sent. The guid
        // content is the Android id with the MAC address appended when that is known, and
        // origin_guid is its MD5.
        if (androidId != null) {
            String originGuidContent = androidId;
            if (macAddress != null) {
                originGuidContent += macAddress;
            }

            parameters.put("android_id", androidId);
            String originGuid = DeviceUtils.md5(originGuidContent);
            parameters.put("origin_guid", originGuid);

            // Only login requests carry guid, which local storage retrieves or creates from the
            // same content used for origin_guid.
            if ("login".equals(parameters.get("method"))) {
                String guid = LocalStorageUtils.retrieveOrCreateGuid(originGuidContent);
                parameters.put("guid", guid);
            }
        }

        String appVersion = DeviceUtils.getGameVersionName(ContextUtils.getCurrentActivity());
        if (appVersion != null) {
            parameters.put("app_version", appVersion);
        }

        String sdkVersion = ObterexSdk.getSdkVersion();
        if (sdkVersion != null) {
            parameters.put("sdk_version", sdkVersion);
        }

        // game_id is always set, and the signature header repeats it.
        parameters.put("game_id", ContextUtils.getGameId());
    }

    /**
     * Joins the pairs as key=value with "&" in the map's iteration order, with no URL encoding,
     * and signs the joined string with HMAC-SHA256 under the game key. For game id 12 the result
     * reads "FP 12:" followed by the signature. If the algorithm or key is rejected, the error is
     * logged and null is returned.
     */
    private static String makeSignatureV3(Map<String, String> parameters) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            if (sb.length() > 0) {
                sb.append("&");
            }

            sb.append(entry.getKey());
            sb.append("=");
            sb.append(entry.getValue());
        }

        try {
            String signature = DeviceUtils.encryptHmacSha256(sb.toString(), ContextUtils.getGameKey());
            return String.format("%s%s:%s", "FP ", ContextUtils.getGameId(), signature);
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            KGLog.e(LOG_TAG, "[RequestHelper|makeSignatureV3]==> make signature failed", e);
        }

        return null;
    }

    /**
     * Builds the UTF-8 URL-encoded form of the same pairs and logs the whole query before
     * returning it.
     */
    private static String getQuery(Map<String, String> parameters) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            if (first) {
                first = false;
            } else {
                result.append("&");
            }

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        KGLog.e(LOG_TAG,"httpurlConnection request params:" +result.toString());
        return result.toString();
    }

    /**
     * Receives the "data" object when status is 1, and a ObterexError otherwise.
     */
    public interface OnRequestListener {
        void onSuccess(JSONObject data);
        /**
         * Called for a non-1 status, for an unparseable response and for a connection failure.
         */
        void onError(ObterexError error);
    }
}
