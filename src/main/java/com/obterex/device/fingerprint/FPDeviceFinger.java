/*
 * Computes a device id on the calling thread, stores it for getFpDeviceId and reports it first. It
 * then parses the JSON config and asks the server for a token on a background thread. The
 * request's outcome, a token or an error, is posted to the main looper, so it reaches the callback
 * on the UI thread. onDeviceId and a config error run on the caller's thread.
 */
package com.obterex.device.fingerprint;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.milavia.sdk.base.FunSdk;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Device fingerprint: a stable id computed from this device (ANDROID_ID, build and package), and a
 * token for it from the fingerprint server. The config is a JSON string,
 * {"endpoint":"host:port","app_id":"..."}; the token is asked of https://endpoint/fingerprint/token.
 */
public class FPDeviceFinger {
    /**
     * Set at the start of each initDeviceFinger and null before the first call. It is volatile so
     * other threads see the latest id.
     */
    private static volatile String fpDeviceId;

    public static String getFpDeviceId() {
        return fpDeviceId;
    }

    public static void initDeviceFinger(String config, final DeviceFingerCallback callback) {
        final Context context = FunSdk.getAppContext();
        final String deviceId = deviceId(context);
        // Stored before the config is parsed, so a bad config still leaves the id available.
        fpDeviceId = deviceId;
        callback.onDeviceId(deviceId);
        final String endpoint;
        final String appId;
        try {
            JSONObject json = new JSONObject(config);
            // optString gives an empty string for a missing key, so a missing endpoint or app_id
            // is not reported here. Only JSON that does not parse ends the call at this point.
            endpoint = json.optString("endpoint");
            appId = json.optString("app_id");
        } catch (Exception e) {
            callback.onError("bad config: " + e.getMessage());
            return;
        }
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            String token = null;
            String error;
            try {
                JSONObject reply = new JSONObject(post("https://" + endpoint + "/fingerprint/token",
                        "device_id=" + encode(deviceId) + "&app_id=" + encode(appId) + "&package=" + encode(context.getPackageName())));
                // Only a reply code of 0 gives a token, and a missing code counts as -1. With code
                // 0 but no token field, the token is the empty string and onDeviceToken still
                // runs.
                if (reply.optInt("code", -1) == 0) {
                    token = reply.optString("token");
                }
                // The reply's message is kept even on success; it is passed on only when no token
                // came.
                error = reply.optString("message");
            } catch (Exception e) {
                error = e.toString();
            }
            final String result = token;
            final String failure = error;
            main.post(() -> {
                if (result != null) {
                    callback.onDeviceToken(result);
                } else {
                    callback.onError(failure);
                }
            });
        }, "fp-device-token").start();
    }

    /**
     * SHA-256 of ANDROID_ID, brand, model, build fingerprint and package name joined with '|',
     * written as 64 lowercase hex characters. A null ANDROID_ID is hashed as the text "null".
     */
    private static String deviceId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String source = androidId + "|" + Build.BRAND + "|" + Build.MODEL + "|" + Build.FINGERPRINT + "|" + context.getPackageName();
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(source.getBytes(StandardCharsets.UTF_8))) {
                // %02x on a negative byte still gives two digits; for example, -1 becomes ff.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encode(String value) throws Exception {
        return URLEncoder.encode(value, "UTF-8");
    }

    private static String post(String url, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // A status of 400 or above reads the error stream, so the server's error body still
        // reaches the caller's JSON parse.
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            in.transferTo(body);
        } finally {
            connection.disconnect();
        }
        return body.toString("UTF-8");
    }
}
