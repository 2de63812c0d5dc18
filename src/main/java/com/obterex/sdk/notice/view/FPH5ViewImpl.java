/*
 * Concrete popup used by FPH5View.create. It scales against a 750 by 1334 base, paints the
 * backdrop with a fixed colour, leaves the web view's layout and background unchanged, and shows
 * itself once the page finishes.
 */
package com.obterex.sdk.notice.view;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;

import com.milavia.sdk.base.utils.FunSizeAdapter;
import com.milavia.sdk.base.widget.fun_view.FunWebView;
import com.obterex.sdk.notice.FPCmsCallback;

public class FPH5ViewImpl extends FPH5View {

    FPH5ViewImpl(Context context, String openUrl, boolean cancelable, FPCmsCallback callback) {
        super(context, openUrl, cancelable, callback);
    }

    @Override
    protected FunSizeAdapter initRealSize() {
        return FunSizeAdapter.obtain(750, 1334);
    }

    @Override
    protected void setRootViewBackground(View view) {
        view.setBackgroundColor(Color.parseColor("#C8000000"));
    }

    @Override
    protected void setWebViewLayoutParams(FunWebView webView) {
    }

    @Override
    protected void setWebViewBackground(FunWebView webView) {

    }

    @Override
    protected void onWebViewPageFinished(WebView webView, String url) {
        // Layout is requested again after the popup becomes visible, so the now-visible web view
        // gets measured.
        setVisibility(View.VISIBLE);
        requestLayout();
    }
}
