/*
 * Gets the install config through a listener. With no config server endpoint it goes straight to
 * the default config. Otherwise it posts a signed request and passes on the data object when
 * status is 1. A refusal or a network failure also falls back to the default config string. The
 * listener gets an error only when that string is empty or is not JSON.
 */
package com.obterex.sdk.utils;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lorlabex.tools.KGLog;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.internal.ObterexJsonRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The install config: fetched from the config server (ObterexSdk.configServerEndpoint), else the one given to
 * ObterexSdk.setDefaultConfig.
 * Request: POST game_id, timestamp, signature = md5("game_id:timestamp:game_key").
 * Answer: {"status":1,"data":{"modules":[...], "<module>":{...}}}, or {"status":0,"error":code}.
 */
public class ConfigUtils {

    private static final String LOG_TAG = "ConfigUtils";

    public interface OnLoadConfigListener {
        void onSuccess(JSONObject config);

        void onError(ObterexError error);
    }

    public static void loadConfig(final OnLoadConfigListener listener) {
        // A missing endpoint counts as SdkNotInstall, which is reported only if the default config
        // cannot be used.
        if (TextUtils.isEmpty(ObterexSdk.configServerEndpoint)) {
            useDefaultConfig(listener, ObterexError.SdkNotInstall);
            return;
        }
        String gameId = ContextUtils.getGameId();
        String timestamp = String.valueOf(System.currentTimeMillis());
        Map<String, String> params = new HashMap<>();
        params.put("game_id", gameId);
        params.put("timestamp", timestamp);
        // The signature hashes the game id, timestamp and game key joined by colons. For example,
        // id 100, timestamp t and key k give md5("100:t:k").
        params.put("signature", DeviceUtils.md5(gameId + ":" + timestamp + ":" + ContextUtils.getGameKey()));
        ObterexJsonRequest request = new ObterexJsonRequest(ObterexSdk.configServerEndpoint, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                JSONObject data = response.optJSONObject("data");
                // A status other than 1, or a missing data object, counts as a refusal. The code
                // read from "error" is 0 when that key is absent.
                if (response.optInt("status") == 1 && data != null) {
                    listener.onSuccess(data);
                } else {
                    KGLog.w(LOG_TAG, "config server refused: ", response);
                    useDefaultConfig(listener, ObterexError.fromCode(response.optInt("error")));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                KGLog.w(LOG_TAG, "config server failed: ", error);
                useDefaultConfig(listener, ObterexError.SdkNotInstall);
            }
        });
        request.setTimeoutMillis(20000);
        NetworkUtils.add(request);
    }

    private static void useDefaultConfig(OnLoadConfigListener listener, ObterexError error) {
        // Each fallback calls exactly one of onSuccess or onError. A parseable default config is
        // used in place of the error.
        if (!TextUtils.isEmpty(ObterexSdk.defaultConfigString)) {
            try {
                listener.onSuccess(new JSONObject(ObterexSdk.defaultConfigString));
                return;
            } catch (JSONException e) {
                KGLog.w(LOG_TAG, "default config is not JSON", e);
            }
        }
        listener.onError(error);
    }

    /** When the game was installed (ms), null when unknown. */
    public static String getAppInstallTs() {
        try {
            Context context = ContextUtils.getContext();
            // firstInstallTime is in milliseconds. Any failure, such as a null context, returns
            // null.
            return String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime);
        } catch (Exception e) {
            return null;
        }
    }
}
