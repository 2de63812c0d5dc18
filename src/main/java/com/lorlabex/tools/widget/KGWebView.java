package com.lorlabex.tools.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.lorlabex.tools.KGLog;

import org.json.JSONObject;

/**
 * The web view of the SDK's pages. callJSApi(api, data) calls the page's function window[api] with
 * data (a string, or JSON text) as its one string argument.
 */
public class KGWebView extends WebView {

    @SuppressLint("SetJavaScriptEnabled")
    public KGWebView(Context context) {
        super(context);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
    }

    public void callJSApi(String api, String data) {
        String script = "window." + api + " && window." + api + "(" + (data == null ? "" : JSONObject.quote(data)) + ")";
        KGLog.i("[sdk-log-webview]", "[KGWebView|callJSApi]==> ", script);
        evaluateJavascript(script, null);
    }
}
