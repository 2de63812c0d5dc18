/*
 * Shows an H5 page from openUrl as a full-screen popup: a clickable backdrop, a centred spinner, a
 * main web view and a fallback web view, with both web views hidden at first. The constructor
 * builds these, starts loading and arms a 20-second timeout. A finished page in the main view
 * reveals it and disarms the timeout. A load error or the timeout instead calls loadErrorPage,
 * which after one second shows a bundled asset page in the fallback view. Both views send link
 * clicks through processOverrideUrlLoading, which handles reload and close commands, and both
 * forward JavaScript calls to the callback. onDetached cancels queued work, destroys both views
 * and reports onClosed.
 */
package com.obterex.sdk.notice.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.milavia.sdk.base.log.FunLog;
import com.milavia.sdk.base.utils.FunResUtil;
import com.milavia.sdk.base.utils.FunSizeAdapter;
import com.milavia.sdk.base.widget.fun_view.FunViewGroup;
import com.milavia.sdk.base.widget.fun_view.FunWebView;
import com.obterex.sdk.h5.FunH5SDK;
import com.obterex.sdk.notice.FPCmsCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * CMS私信弹窗界面
 */
public abstract class FPH5View extends FunViewGroup<FPH5View> {

    /**
     * Full-size backdrop, added first so it sits under the spinner and both web views; a click on
     * it closes the popup only when cancelable is true.
     */
    protected final View mRootView;
    /**
     * Comes from initRealSize; the constructor uses it to size the spinner to 50 scaled units.
     */
    protected final FunSizeAdapter mSizeAdapter;
    //最大超时时间
    private final static long TIME_OUT = 20000L;
    /**
     * Runs the timeout and the delayed error display; onDetached removes everything queued on it.
     */
    private final Handler mHandler = new Handler();
    protected FunWebView mWebView, mErrorWebView;
    protected ProgressBar progressBar;
    protected FPCmsCallback fpNoticeCmsCallback;
    protected Map<String, String> mTmpData = new HashMap<>();
    /**
     * startTimeout sets this to true and the main view's onPageFinished sets it to false; the
     * timeout acts only while it is still true.
     */
    private volatile boolean loadPending;
    private final String openUrl;
    /**
     * Queued by startTimeout; if the main view has finished no page within TIME_OUT, it falls back
     * to the error page.
     */
    private final Runnable webViewTimeout = new Runnable() {
        @Override
        public void run() {
            if (loadPending) {
                loadErrorPage();
            }
        }
    };

    /**
     * Returns the concrete FPH5ViewImpl; the page starts loading during construction.
     */
    public static FPH5View create(Context context, String openUrl, boolean cancelable, FPCmsCallback callback) {
        return new FPH5ViewImpl(context, openUrl, cancelable, callback);
    }

    /**
     * initRealSize must run before the spinner is sized, and children are added back to front:
     * backdrop, spinner, main view, error view. Any failure while creating or setting up the web
     * views closes the popup and logs the error instead of throwing.
     */
    protected FPH5View(Context context, String openUrl, boolean cancelable, FPCmsCallback callback) {
        super(context);
        this.fpNoticeCmsCallback = callback;
        this.openUrl = openUrl;
        this.mSizeAdapter = initRealSize();
        this.mRootView = new View(context);
        this.mRootView.setId(FunResUtil.generateViewId());
        addView(this.mRootView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        setRootViewBackground(this.mRootView);
        this.mRootView.setOnClickListener(view -> {
            if (cancelable) {
                closeCurrentView();
            }
        });
        //加载中的图层
        progressBar = new ProgressBar(getContext());
        RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(mSizeAdapter.realSize(50.0F), mSizeAdapter.realSize(50.0F));
        progressParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(progressBar, progressParams);
        try {
            mErrorWebView = FunH5SDK.getInstance().create();
            mErrorWebView.setBackgroundColor(Color.TRANSPARENT);
            mErrorWebView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
            mErrorWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            mWebView = FunH5SDK.getInstance().create();
            mWebView.setBackgroundColor(Color.TRANSPARENT);
            mWebView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
            mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            // The fallback view's client ignores start, error and finish events, so a problem in
            // the asset page never calls loadErrorPage again and never changes loadPending; it
            // still handles command links and JavaScript calls.
            FunH5SDK.getInstance().setWebViewClient(mErrorWebView, new FunH5SDK.FunWebViewClient() {

                @Override
                public void onPageStarted(WebView webView, String url, Bitmap bitmap) {

                }

                @Override
                public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {

                }

                @Override
                public void onPageFinished(WebView webView, String url) {

                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                    return processOverrideUrlLoading(webView, url);
                }

                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
                    // When the URI is null, false is returned and the WebView loads the URL
                    // itself.
                    Uri uri = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? request.getUrl() : null;
                    return uri != null && processOverrideUrlLoading(webView, uri.toString());
                }

                @Override
                public void onJavaScriptCall(String method, Map<String, String> data) {
                    if (callback != null) {
                        callback.onJavaScriptCallback(method, data);
                    }
                }

                @Override
                @TargetApi(Build.VERSION_CODES.O)
                public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                    return false;
                }
            });
            FunH5SDK.getInstance().setWebViewClient(mWebView, new FunH5SDK.FunWebViewClient() {

                @Override
                public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
                }

                @Override
                public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                    // Any reported error in the main view switches to the fallback at once instead
                    // of waiting for the timeout.
                    loadErrorPage();
                }

                @Override
                public void onPageFinished(WebView webView, String url) {
                    // Both views start GONE, so the first finished page is what makes the main
                    // view visible; clearing loadPending before the subclass hook disarms the
                    // timeout.
                    if (mWebView != null) {
                        if (mWebView.getVisibility() != View.VISIBLE) {
                            mWebView.setVisibility(View.VISIBLE);
                        }
                    }
                    loadPending = false;
                    onWebViewPageFinished(webView, url);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                    return processOverrideUrlLoading(webView, url);
                }

                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
                    Uri uri = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? request.getUrl() : null;
                    return uri != null && processOverrideUrlLoading(webView, uri.toString());
                }

                @Override
                public void onJavaScriptCall(String method, Map<String, String> data) {
                    if (callback != null) {
                        callback.onJavaScriptCallback(method, data);
                    }
                }

                @Override
                @TargetApi(Build.VERSION_CODES.O)
                public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                    return false;
                }
            });
            // The subclass hooks set up the main view before it is added.
            setWebViewLayoutParams(mWebView);
            setWebViewBackground(mWebView);
            addView(mWebView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            addView(mErrorWebView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            // Loading starts before both views are hidden and the timeout is armed; nothing shows
            // until a page finishes or the error path runs.
            mWebView.loadUrl(this.openUrl);
            mErrorWebView.setVisibility(GONE);
            mWebView.setVisibility(GONE);
            startTimeout();
        } catch (Throwable e) {
            closeCurrentView();
            FunLog.e("CMS-VIEW Error:" + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    protected void onDetached() {
        // Queued runs are dropped first, so neither the timeout nor the delayed error display can
        // touch web views that are being destroyed; each field takes the value that destroyWebView
        // returns.
        mHandler.removeCallbacksAndMessages(null);
        this.mWebView = FunWebView.destroyWebView(this, this.mWebView);
        this.mErrorWebView = FunWebView.destroyWebView(this, this.mErrorWebView);
        if (fpNoticeCmsCallback != null) {
            fpNoticeCmsCallback.onClosed();
        }
    }

    protected abstract void setWebViewLayoutParams(FunWebView webView);

    protected abstract void setWebViewBackground(FunWebView webView);

    protected abstract FunSizeAdapter initRealSize();

    protected abstract void setRootViewBackground(View rootView);

    /**
     * 面板页面加载完成回调
     */
    protected abstract void onWebViewPageFinished(WebView webView, String url);

    /**
     * Hides the main view and loads about:blank to stop its page, then shows the fallback one
     * second later. If openUrl contains countDownTime, that parameter's value is passed on to the
     * asset page; for example, ...?countDownTime=5 loads index.html?countDownTime=5. The asset
     * loads only while the fallback has no URL, so a second call does not reload it.
     */
    private void loadErrorPage() {
        if (mErrorWebView != null) {
            mWebView.setVisibility(GONE);
            mWebView.loadUrl("about:blank");
            mHandler.postDelayed(() -> {
                mErrorWebView.setVisibility(VISIBLE);
                Uri uri = Uri.parse(openUrl);
                if (openUrl.contains("countDownTime")) {
                    String countDownTime = uri.getQueryParameter("countDownTime");
                    if (mErrorWebView.getUrl() == null || mErrorWebView.getUrl().isEmpty()) {
                        mErrorWebView.loadUrl("file:///android_asset/fp_cms/index.html?countDownTime=" + countDownTime);
                    }
                } else {
                    if (mErrorWebView.getUrl() == null || mErrorWebView.getUrl().isEmpty()) {
                        mErrorWebView.loadUrl("file:///android_asset/fp_cms/index.html");
                    }
                }
            }, 1000L);
        }
    }


    /**
     * webView 超时
     */
    private void startTimeout() {
        // Each call drops the run an earlier call queued, so the full timeout counts from this load.
        loadPending = true;
        mHandler.removeCallbacks(webViewTimeout);
        mHandler.postDelayed(webViewTimeout, TIME_OUT);
    }

    //处理页面发出的 /fp_closeH5View 关闭与 /fp_reloadH5View 重新加载指令
    private boolean processOverrideUrlLoading(WebView webView, String url) {
        if (url.startsWith("http")) {
            Uri uri = Uri.parse(url);
            String path = uri.getPath();
            switch (path) {
                case "/fp_reloadH5View":
                    //重新加载面板
                    if (mWebView != null) {
                        // Hides both views, reloads openUrl and restarts the timeout, so the panel
                        // reappears only when the new load finishes.
                        mWebView.setVisibility(GONE);
                        mErrorWebView.setVisibility(GONE);
                        mWebView.loadUrl(openUrl);
                        startTimeout();
                    }
                    return true;
                case "/fp_closeH5View":
                    return closeView();
                default:
                    break;
            }
        } else if (url.contains("/fp_closeH5View")) {
            return closeView();
        } else if (url.contains("/fp_reloadH5View")) {
            //重新加载面板
            if (mWebView != null) {
                mWebView.setVisibility(GONE);
                mErrorWebView.setVisibility(GONE);
                mWebView.loadUrl(openUrl);
                startTimeout();
            }
            return true;
        }
        return false;
    }

    /**
     * Returns true so the close link is consumed rather than loaded; a subclass can override this
     * to change how closing works.
     */
    protected boolean closeView() {
        closeCurrentView();
        return true;
    }

}
