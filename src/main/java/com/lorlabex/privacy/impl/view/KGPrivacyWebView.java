package com.lorlabex.privacy.impl.view;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlabex.privacy.KGPrivacy;
import com.lorlabex.tools.widget.KGViewGroup;

/**
 * A privacy document in a full-screen web view, with a close button.
 */
public class KGPrivacyWebView extends KGViewGroup {
    public KGPrivacyWebView(Activity activity, String url) {
        super(activity);
        setWindowGroup(KGPrivacy.class.getName());
        setWindowIdentifier(KGPrivacyWebView.class.getName());
        setBackgroundColor(Color.WHITE);
        setClickable(true);
        int closeSize = (int) (40 * getResources().getDisplayMetrics().density);

        WebView webView = new WebView(activity);
        webView.setWebViewClient(new WebViewClient());
        RelativeLayout.LayoutParams webLp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        webLp.topMargin = closeSize;
        addView(webView, webLp);

        TextView close = new TextView(activity);
        close.setText("\u2715");
        close.setTextSize(20);
        close.setTextColor(0xff444444);
        close.setGravity(Gravity.CENTER);
        close.setOnClickListener(v -> closeCurrentWindow());
        RelativeLayout.LayoutParams closeLp = new RelativeLayout.LayoutParams(closeSize, closeSize);
        closeLp.addRule(ALIGN_PARENT_RIGHT);
        addView(close, closeLp);

        webView.loadUrl(url);
    }
}
