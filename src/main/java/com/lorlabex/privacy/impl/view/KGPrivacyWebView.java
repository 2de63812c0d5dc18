/*
 * Builds a white full-screen page: a WebView filling the space under a 40dp bar that holds the
 * document address on the left and a ✕ close button on the right. The view joins KGPrivacy's
 * window group under its own identifier, and the close button removes it through
 * closeCurrentWindow.
 */
package com.lorlabex.privacy.impl.view;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlabex.privacy.KGPrivacy;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.widget.KGViewGroup;

/**
 * A privacy document in a full-screen web view, under a bar with its address and a close button.
 */
public class KGPrivacyWebView extends KGViewGroup {
    public KGPrivacyWebView(Activity activity, String url) {
        super(activity);
        setWindowGroup(KGPrivacy.class.getName());
        setWindowIdentifier(KGPrivacyWebView.class.getName());
        setBackgroundColor(Color.WHITE);
        // Clickable so taps on blank areas are consumed here instead of reaching the game behind.
        setClickable(true);
        int closeSize = UIUtil.dp2px(activity, 40);

        WebView webView = new WebView(activity);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an external browser.
        webView.setWebViewClient(new WebViewClient());
        RelativeLayout.LayoutParams webLp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The top margin equals the bar height, so the page starts below the address and close
        // button.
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

        // The address of the document, in the bar beside the close button.
        TextView address = new TextView(activity);
        address.setText(url);
        address.setTextSize(12);
        address.setTextColor(0xff666666);
        address.setSingleLine(true);
        address.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        address.setGravity(Gravity.CENTER_VERTICAL);
        // Left padding is a quarter of the bar height: 40dp / 4 = 10dp.
        address.setPadding(closeSize / 4, 0, 0, 0);
        RelativeLayout.LayoutParams addressLp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, closeSize);
        // The right margin reserves the close button's 40dp square, so a long address is
        // ellipsized before reaching the button.
        addressLp.rightMargin = closeSize;
        addView(address, addressLp);

        webView.loadUrl(url);
    }
}
