/*
 * Shows a centred popup whose WebView loads the CMS page for one popup id, with the URL built by
 * KGCMSConfig.buildUrl from cmsBaseUrl. Both shouldOverrideUrlLoading variants hand links to
 * overrideUrlLoading. It turns certain paths into native actions: opening the gift or activity
 * views, sending events to the game's OnCMSCallback, or reloading after an error. A load error
 * swaps in the local offline page and keeps the failing URL for its refresh link. Closing tells
 * the page, then shows the next queued popup.
 */
package com.lorlabex.cms.views;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.lorlabex.cms.KGCMS;
import com.lorlabex.cms.KGCMSConfig;
import com.lorlabex.cms.KGCMSError;
import com.lorlabex.cms.OnCMSCallback;
import com.lorlabex.cms.PreloadViews;
import com.lorlabex.cms.utils.BiUtil;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.KGWindowManager;
import com.lorlabex.tools.ThreadUtil;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.http.KGHttp;
import com.lorlabex.tools.widget.KGLoading;
import com.lorlabex.tools.widget.KGViewGroup;
import com.lorlabex.tools.widget.KGWebView;

import org.json.JSONObject;

public class KGPopWebView extends KGViewGroup {

    /**
     * Replaced by whatever KGTools.destroyWebView returns, so code running after a destroy checks
     * it for null, as the close handler does.
     */
    protected KGWebView webView;
    private RelativeLayout rl_web_container;
    private KGLoading kg_loading;
    public String mPopWinId;
    private Activity mActivity;
    /**
     * Set by onReceivedError and reloaded when the offline page's refresh link is followed.
     */
    private String lastUrl;

    public KGPopWebView(final Activity context, final String popWinId) {
        super(context);

        // Any Throwable raised while building the layout or starting the load is caught and only
        // logged, so nothing after super escapes the constructor.
        try {
            mActivity = context;
            mPopWinId = popWinId;
            setBackgroundColor(UIUtil.getColor(mActivity, "kg_tools__translucent"));

            // The width bound is 90% of the screen width and the height bound is the screen height
            // minus 60dp; both go to UIUtil.calculateViewSize with the ratio 1.8481481. On a 2000
            // px wide screen the width bound is 1800 px.
            int[] panelSize = UIUtil.calculateViewSize((int) (UIUtil.scWidth() * 0.9f), UIUtil.scHeight() - UIUtil.dp2px(context, 60), 1.8481481f);

            rl_web_container = new RelativeLayout(context);
            // The id must be set before the close button's ALIGN_RIGHT and ALIGN_TOP rules refer
            // to it, or those rules would have no anchor.
            rl_web_container.setId(UIUtil.getId(context, "kg_tools__message_panel"));
            rl_web_container.setBackgroundDrawable(null);
            RelativeLayout.LayoutParams panelParams = new RelativeLayout.LayoutParams(panelSize[0], panelSize[1]);
            panelParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            addView(rl_web_container, panelParams);

            webView = new KGWebView(context);
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, new Paint());
            // Black while loading; onPageFinished switches it to transparent.
            webView.setBackgroundColor(Color.BLACK);
            rl_web_container.addView(webView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

            kg_loading = new KGLoading(context);
            RelativeLayout.LayoutParams loadingParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            loadingParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            rl_web_container.addView(kg_loading, loadingParams);

            View closeView = new View(context);
            int size = UIUtil.dp2px(context, 40);

            // A 40dp square added to this view rather than the container, pinned through the
            // container id to the panel's top-right corner.
            RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(size, size);
            closeParams.addRule(RelativeLayout.ALIGN_RIGHT, rl_web_container.getId());
            closeParams.addRule(RelativeLayout.ALIGN_TOP, rl_web_container.getId());
            addView(closeView, closeParams);

            closeView.setBackgroundResource(UIUtil.getDrawableId(context, "kg_cms__btn_popup_close"));

            closeView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    KGLog.d("[sdk-log-cms]", "[KGPopWebView | onClick | close] ==> close window");

                    // The window closes first; the page is told to close only if the WebView has
                    // not already been destroyed.
                    closeCurrentWindow();

                    if (webView != null) {
                        webView.callJSApi("close", null);
                    }

                    PreloadViews preloadViews = KGCMS.getInstance().getPreloadViews();
                    // When more popups are queued, the next one is shown 200 ms later rather than
                    // immediately (posted on the UI thread: a post on this view, now detached, would
                    // wait for it to be attached again).
                    if(preloadViews.hasPopWebView() || preloadViews.hasPopViewIds()) {
                        ThreadUtil.runOnUI(new Runnable() {
                            @Override
                            public void run() {
                                KGCMS.getInstance().showPopWebView(mActivity);
                            }
                        }, 200);
                    }

                    // The analytics call uses the popup id captured by the constructor.
                    BiUtil.get().closePopupWindow(popWinId);
                }
            });

            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    super.onProgressChanged(view, newProgress);
                    // The spinner hides at 90 percent progress or when the page finishes,
                    // whichever comes first; the visibility check keeps it from being hidden
                    // twice.
                    if (newProgress >= 90 && kg_loading.getVisibility() == View.VISIBLE) {
                        kg_loading.setVisibility(View.INVISIBLE);
                    }
                }
            });

            webView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    KGLog.d("[sdk-log-cms]", "[KGPopWebView | onPageStarted] ==> url: " + url);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    KGLog.i("[sdk-log-cms]", "[KGPopWebView | onPageFinished]==> url: " + url);

                    view.setBackgroundColor(Color.TRANSPARENT);
                    if (kg_loading.getVisibility() == View.VISIBLE) {
                        kg_loading.setVisibility(View.INVISIBLE);
                    }
                    // Turns automatic image loading back on if the settings had it off, so images
                    // appear once the page has finished.
                    if (!view.getSettings().getLoadsImagesAutomatically()) {
                        view.getSettings().setLoadsImagesAutomatically(true);
                    }
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    KGLog.w("[sdk-log-cms]", "[KGPopWebView | onReceivedError] ==> desc: " + description + "; failingUrl: " + failingUrl + "; errorCode: " + errorCode);

                    // Stored before the WebView is cleared so the offline page's refresh link can
                    // reload the page that failed.
                    lastUrl = failingUrl;
                    try {
                        view.stopLoading();
                        view.clearView();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    view.loadUrl("about:blank");

                    // The blank page is requested first and the offline page is posted to run
                    // afterwards, reading the view's width at that moment for clientWidth.
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            view.loadUrl(KGCMS.getInstance().getConfig().getErrorHtmlPath(view.getWidth()));
                        }
                    });

                    BiUtil.get().webLoadFailed("Popup");
                }

                @Override
                public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                    KGLog.w("[sdk-log-cms]", "[KGPopWebView|onRenderProcessGone]");
                    // The dead WebView is removed and destroyed; returning true then tells the
                    // system the loss is handled, so the app keeps running.
                    webView = KGTools.destroyWebView(rl_web_container, webView);
                    return true;
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // This older callback supplies no Uri, so null is passed and
                    // overrideUrlLoading parses the string itself.
                    KGLog.d("[sdk-log-cms]", "[KGPopWebView | shouldOverrideUrlLoading-1] ==> url: " + url);
                    if (overrideUrlLoading(view, null, url)) {
                        return true;
                    }
                    return super.shouldOverrideUrlLoading(view, url);
                }

                @TargetApi(Build.VERSION_CODES.N)
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    Uri uri = request.getUrl();
                    String urlString = uri.toString();
                    KGLog.d("[sdk-log-cms]", "[KGPopWebView | shouldOverrideUrlLoading-2] ==> url: " + urlString);
                    if (overrideUrlLoading(view, uri, urlString)) {
                        return true;
                    }
                    return super.shouldOverrideUrlLoading(view, request);
                }
            });

            KGCMSConfig config = KGCMS.getInstance().getConfig();
            webView.loadUrl(config.buildUrl(config.cmsBaseUrl, popWinId));
        } catch (Throwable e) {
            KGLog.d("[sdk-log-cms]", "[KGPopWebView|init error:] ==> " + e.getMessage());
        }
    }

    /**
     * Returns true when a link is handled natively, which stops the WebView from navigating; false
     * lets it load normally. Most links match by path alone, so any host qualifies, but refresh
     * must match the whole URL string.
     */
    private boolean overrideUrlLoading(WebView view, Uri uri, final String urlString) {
        if (uri == null) {
            uri = Uri.parse(urlString);
        }
        KGLog.d("[sdk-log-cms]", "[overrideUrlLoading| url] ==> " + uri.toString());
        String path = uri.getPath();
        String query = uri.getQueryParameter("query");
        if ("/toGiftList".equals(path)) {
            // If a gift window is already open, the link is still consumed but nothing else
            // happens. The gift view is created once and cached in PreloadViews, then refreshed
            // with the IAP list and gold count each time it is shown.
            if (KGWindowManager.getNativeWindow("cms_gift") == null) {
                PreloadViews preloadViews = KGCMS.getInstance().getPreloadViews();
                if(preloadViews.mGiftView == null){
                    preloadViews.mGiftView = new KGGiftView(mActivity);
                    preloadViews.mGiftView.setWindowIdentifier("cms_gift");
                }
                KGTools.showKGView(mActivity, preloadViews.mGiftView);
                preloadViews.mGiftView.refresh(KGCMS.getInstance().getConfig().getIapConfig());
                preloadViews.mGiftView.updateGoldCount();

                String popupButton = uri.getQueryParameter("popup_button");
                BiUtil.get().clickPopWindowButton(popupButton, "GiftWindow");
                BiUtil.get().openGiftWindow("pop_window");
            }
            return true;

        } else if ("/openActivity".equals(path)) {
            String type = uri.getQueryParameter("type");
            // query is read again from the raw string through KGHttp, replacing the value taken
            // from the Uri. If the requested view was not preloaded, or type matches neither
            // value, nothing is shown and the link is still consumed. Only the anniversary branch
            // reports a button click.
            query = KGHttp.getQueryParameter(urlString, "query");
            String popupButton = uri.getQueryParameter("popup_button");
            PreloadViews preloadViews = KGCMS.getInstance().getPreloadViews();
            if ("anniversary".equals(type) && preloadViews.mAnniversaryView != null) {
                preloadViews.mAnniversaryView.setEventFrom("SDK");
                preloadViews.mAnniversaryView.refresh(query);
                KGTools.showKGView(mActivity, preloadViews.mAnniversaryView);
                BiUtil.get().clickPopWindowButton(popupButton, "Anniversary");
            } else if ("activity".equals(type) && preloadViews.mActivityView != null) {
                preloadViews.mActivityView.setEventFrom("SDK");
                preloadViews.mActivityView.refresh(query);
                KGTools.showKGView(mActivity, preloadViews.mActivityView);
            }

            return true;

        } else if ("/paramsForFront".equals(path)) {
            OnCMSCallback callback = KGCMS.getInstance().getKGCMSCallback();
            JSONObject jsonObject = new JSONObject();
            JsonUtil.put(jsonObject, "type", "openGameUI");
            // query here comes from the Uri and is null when the link has none. Afterwards the
            // window registered under this class's name is closed whether or not a callback is
            // set.
            JsonUtil.put(jsonObject, "param", query);
            if (callback != null) {
                callback.onCMSCallback(KGCMSError.None.toJSONObj(jsonObject));
            }
            KGWindowManager.closeWindow(KGPopWebView.class.getName());

            return true;

        } else if ("http://cms.example/refresh".equals(urlString)) {
            view.stopLoading();
            // Reloads lastUrl into the current webView field, not the view argument.
            webView.loadUrl(lastUrl);
            BiUtil.get().clickWebErrorRefresh("Popup");
            return true;
        } else if ("/videoStatus".equals(path)) {
            try {
                // A missing or non-numeric soundStatus makes parseInt throw; the exception is
                // logged and the link still counts as handled.
                int soundStatus = Integer.parseInt(uri.getQueryParameter("soundStatus"));
                OnCMSCallback callback = KGCMS.getInstance().getKGCMSCallback();
                if(callback != null) {
                    JSONObject resultJson = new JSONObject();
                    JsonUtil.put(resultJson, "type", "soundControl");
                    JsonUtil.put(resultJson, "soundStatus", soundStatus);
                    callback.onCMSCallback(KGCMSError.None.toJSONObj(resultJson));
                }
            } catch (Exception e) {
                KGLog.e("[sdk-log-cms]", "[KGPopWebView | videoStatus]==》", e);
            }
            return true;
        }
        return false;
    }

    @Override
    protected void onDetached() {
        // Runs when the view leaves the window, however it was closed, and nulls the field through
        // destroyWebView.
        webView = KGTools.destroyWebView(rl_web_container, webView);
        KGTools.resetAndRecycle(mActivity);
    }

    public void finish() {
        // Unlike the close button, this neither tells the page nor shows the next queued popup.
        closeCurrentWindow();
        webView = KGTools.destroyWebView(rl_web_container, webView);
    }

    /**
     * Returns a KGGOGPopWebView when KGCMS.GAME_NAME equals "gog", otherwise a plain KGPopWebView.
     */
    public static KGPopWebView getPopWebView(final Activity context, final String popWinId) {

        if ("gog".equals(KGCMS.GAME_NAME)) {
            return new KGGOGPopWebView(context, popWinId);
        }

        return new KGPopWebView(context, popWinId);
    }
}
