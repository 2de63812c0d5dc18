/*
 * One shared instance keeps the config and callback given by initKGSocial, so that call must come
 * before sendMessage. sendMessage builds the page url, shows it in a full-screen dialog and keeps
 * that dialog. The page answers through postMessage, which moves to the main thread, closes the
 * dialog and hands the parsed JSON to the callback.
 */
package com.lorlabex.kgsocial;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorlabex.tools.KGLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The LorlaBex social pages (login, register, what is a LorlaBex account) at kgSocialBaseUrl; they
 * report {eventCode 1001 login | 1002 register, parameters{uid, token, nickName, level, pictureUrl}}
 * through their JavaScript interface "KGSocial" (postMessage(json)), which closes the page.
 */
public class KGSocial {
    private static final String LOG_TAG = "KGSocial";
    private static final KGSocial instance = new KGSocial();

    private JSONObject config;
    private KGSocialCallback callback;
    /**
     * The dialog last shown; cleared when the page answers, so a second answer cannot dismiss it
     * twice.
     */
    private Dialog page;

    public static KGSocial getInstance() {
        return instance;
    }

    /** cfg: {gameId, kgSocialBaseUrl, deviceId, deviceName}. */
    public void initKGSocial(JSONObject cfg, KGSocialCallback callback) {
        this.config = cfg;
        this.callback = callback;
    }

    /** message: {method login | register | whatIsKGAccount, lang, defaultKGAccount?}; shows its page. */
    public void sendMessage(Activity activity, JSONObject message) {
        // Gives base + "/kgsocial/" + method, with lang, gid, device_id and device_name as query
        // parameters; a missing key becomes an empty string.
        Uri.Builder url = Uri.parse(config.optString("kgSocialBaseUrl") + "/kgsocial/" + message.optString("method")).buildUpon()
                .appendQueryParameter("lang", message.optString("lang"))
                .appendQueryParameter("gid", config.optString("gameId"))
                .appendQueryParameter("device_id", config.optString("deviceId"))
                .appendQueryParameter("device_name", config.optString("deviceName"));
        // The account is only added when the message has the key, even if its value is empty.
        if (message.has("defaultKGAccount")) {
            url.appendQueryParameter("account", message.optString("defaultKGAccount"));
        }
        WebView webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        // The page calls the bridge by this name; only methods marked @JavascriptInterface, here
        // postMessage, can be called from it.
        webView.addJavascriptInterface(this, "KGSocial");
        page = new Dialog(activity, android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen);
        page.setContentView(webView);
        page.show();
        webView.loadUrl(url.build().toString());
    }

    /** The page's answer: {eventCode, parameters}. */
    @JavascriptInterface
    public void postMessage(final String json) {
        // JavaScript interface calls arrive on a WebView thread, so the dialog and the callback
        // are handled on the main looper.
        new android.os.Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (page != null) {
                    page.dismiss();
                    page = null;
                }
                try {
                    // Text that does not parse is logged and the callback is skipped, but the page
                    // has already been closed.
                    callback.onKGSocialCallback(new JSONObject(json));
                } catch (JSONException e) {
                    KGLog.w(LOG_TAG, "[KGSocial|postMessage] ==> bad message", e);
                }
            }
        });
    }

    public interface KGSocialCallback {
        void onKGSocialCallback(JSONObject jsonObject);
    }
}
