package com.milavia.sdk.base.widget.fun_view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * The web view of the milavia pages: JavaScript and DOM storage on.
 */
public class FunWebView extends WebView {

    @SuppressLint("SetJavaScriptEnabled")
    public FunWebView(Context context) {
        super(context);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
    }

    /**
     * Removes the view from its parent and destroys it; returns null for the caller's field.
     */
    public static FunWebView destroyWebView(ViewGroup parent, FunWebView webView) {
        if (webView != null) {
            if (parent != null) {
                parent.removeView(webView);
            }
            webView.stopLoading();
            webView.destroy();
        }
        return null;
    }
}
