/*
 * A full-screen CMS web window that shows a page over a background image with back, close and
 * share buttons, and turns navigations to special URLs into native actions. Those actions include
 * payment callbacks to the game, screenshot saving to the gallery, screenshot upload followed by a
 * share panel and a post-share report, external-browser redirects and error-page reloads. WebView
 * callbacks and the public refresh method share the page-load state and a deferred refresh task.
 * Storage-gated work waits in a pending task until onRequestPermissionsResult, and attach and
 * detach register that callback and emit analytics events.
 */
package com.lorlabex.cms.views;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;

import com.lorlabex.cms.KGCMS;
import com.lorlabex.cms.KGCMSConfig;
import com.lorlabex.cms.KGCMSError;
import com.lorlabex.cms.OnCMSCallback;
import com.lorlabex.cms.R;
import com.lorlabex.cms.utils.BiUtil;
import com.lorlabex.cms.utils.ShareUtil;
import com.lorlabex.tools.FileUtil;
import com.lorlabex.tools.ImgLoader;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGPermissions;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.KGWindowManager;
import com.lorlabex.tools.NumberUtil;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.http.Callback;
import com.lorlabex.tools.http.KGHttp;
import com.lorlabex.tools.http.KGRequest;
import com.lorlabex.tools.http.KGRequestBody;
import com.lorlabex.tools.http.KGResponse;
import com.lorlabex.tools.widget.IToast;
import com.lorlabex.tools.widget.KGLoading2;
import com.lorlabex.tools.widget.KGLoadingView;
import com.lorlabex.tools.widget.KGMaskView;
import com.lorlabex.tools.widget.KGViewGroup;
import com.lorlabex.tools.widget.KGWebView;
import com.lorlabex.tools.widget.OnKGViewClosedListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the permission-result callback itself, so it must be registered on attach and
 * unregistered on detach for storage-gated save and share actions to resume.
 */
public class KGBrowserView extends KGViewGroup implements ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Matched by prefix in overrideUrlLoading, so pages send messages by navigating to this
     * address plus a query string such as action=play&event=gog4th, and such navigations are
     * always consumed and never loaded.
     */
    public static final String JS_BRIDGE_PREFIX = "http://bridge.example/message";

    /**
     * Request code checked in onRequestPermissionsResult; the save and share flows both use it, so
     * both compete for the single permissionTask slot.
     */
    private int REQUEST_CODE_SDCARD = 1000;

    private Activity mActivity;
    private KGLoading2 kg_loading;
    private KGWebView webView;
    private FrameLayout fl_webview;
    /**
     * refreshTask holds a refresh requested before the first page finished and is run once by
     * onPageFinished; permissionTask holds the latest storage-gated save or share action. A newer
     * request overwrites an older one, and both are cleared on detach.
     */
    private Runnable refreshTask, permissionTask;
    private ImageView iv_share;
    /**
     * Text sent by the page through /sendSlogan, used as both title and text by the top share
     * button; it stays null until the page sends one.
     */
    private String mSlogan;
    /**
     * Source tag passed to the analytics open, close and load-failure events of the cms_activity
     * window; it must be set through setEventFrom before attach for the open event to include it.
     */
    private String from;
    private String openUrl;

    /**
     * False until the first onPageFinished and never reset, so an error page finishing also counts
     * as loaded for refresh.
     */
    private boolean initLoadEnd;
    /**
     * URL that last failed in onReceivedError, reloaded when the error page navigates to the
     * refresh link; it stays null if no error has occurred.
     */
    private String lastUrl;
    /**
     * One timestamp shared by share, save and pay. A share at t=0 followed by a save at t=300
     * fails the save's 500 ms test, matches no later branch, and so returns false, leaving the
     * WebView to handle that URL itself.
     */
    private long lastClickTime;

    /**
     * Children are added in z-order: background, web frame, back, close and share buttons, then
     * the loader on top. The page starts loading immediately, and window_id only changes which
     * buttons appear and whether a JS close is sent.
     */
    public KGBrowserView(Activity act, String url, String window_id) {
        super(act);
        mActivity = act;
        initLoadEnd = false;
        openUrl = url;

        setBackgroundDrawable(null);

        ImageView bg = new ImageView(act);
        bg.setBackgroundDrawable(null);
        bg.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(bg, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        ImgLoader.loadAsset("kg_cms__bg_cms.png", bg);

        fl_webview = new FrameLayout(act);
        fl_webview.setBackgroundDrawable(null);
        addView(fl_webview, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        // Button sizes default to 35dp; the gog game shrinks them to 25dp and adds a 5dp top and
        // left margin and a 10dp right margin for the close button.
        int btn_size = UIUtil.dp2px(act, 35);
        int btn_back_h = UIUtil.dp2px(act, 35);
        int margin = 0, margin2 = 0;
        if ("gog".equals(KGCMS.GAME_NAME)) {
            btn_size = UIUtil.dp2px(act, 25);
            btn_back_h = UIUtil.dp2px(act, 25);
            margin = UIUtil.dp2px(act, 5);
            margin2 = UIUtil.dp2px(act, 10);
        }

        // The back button is skipped only when both conditions hold, gog and the anniversary
        // window id; every other combination builds it.
        if (!"gog".equals(KGCMS.GAME_NAME) || !"anniversary".equals(window_id)) {
            View btnBack = new View(act);
            Drawable btn_back_d = UIUtil.getDrawable(act, "kg_cms__btn_back");
            RelativeLayout.LayoutParams back_lp = new RelativeLayout.LayoutParams(UIUtil.getRatioWidth(btn_back_d, btn_back_h), btn_back_h);
            back_lp.leftMargin = margin;
            back_lp.topMargin = margin;
            addView(btnBack, back_lp);
            btnBack.setBackground(btn_back_d);
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    KGLog.d("[sdk-log-cms]", "[KGBrowserView|onBack]==> click back button");

                    // For this one window id the page's JS close API is called before the window
                    // closes, so the page can react first; the close button does the same.
                    if (null != webView && "koaExpansion202007".equals(window_id)) {
                        webView.callJSApi("close", null);
                    }

                    closeCurrentWindow();
                }
            });

            // For droprate the back button is built but hidden, leaving only the close button.
            if ("droprate".equals(window_id))
                btnBack.setVisibility(View.GONE);
        }

        View btnClose = new View(act);
        Drawable close_d = UIUtil.getDrawable(act, "kg_cms__btn_close");
        RelativeLayout.LayoutParams close_lp = new RelativeLayout.LayoutParams(UIUtil.getRatioWidth(close_d, btn_size), btn_size);
        close_lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        close_lp.rightMargin = margin2;
        close_lp.topMargin = margin;

        addView(btnClose, close_lp);
        btnClose.setBackgroundDrawable(close_d);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KGLog.d("[sdk-log-cms]", "[KGBrowserView|onClick]==> click close window");
                if (null != webView && "koaExpansion202007".equals(window_id)) {
                    webView.callJSApi("close", null);
                }
                closeCurrentWindow();
            }
        });

        iv_share = new ImageView(act);
        int share_size = UIUtil.dp2px(act, 35);
        int padding = UIUtil.dp2px(act, 3);
        iv_share.setBackgroundDrawable(null);
        iv_share.setPadding(padding, padding, padding, padding);
        iv_share.setScaleType(ImageView.ScaleType.FIT_CENTER);
        Drawable share_d = UIUtil.getDrawable(act, "kg_cms__btn_share");
        RelativeLayout.LayoutParams share_lp = new RelativeLayout.LayoutParams(UIUtil.getRatioWidth(share_d, share_size), share_size);
        share_lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // Setting rightMargin to the close width plus the share width puts the share button left
        // of the close button with a gap equal to its own width. If both come out at 100 px, close
        // spans 0–100 px from the right edge and share spans 200–300 px.
        share_lp.rightMargin = close_lp.width + share_lp.width;

        addView(iv_share, share_lp);
        iv_share.setImageDrawable(share_d);
        // Stays hidden until the page sends /sendSlogan with share_switch=1.
        iv_share.setVisibility(GONE);
        iv_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickTopShareView();
            }
        });

        webView = new KGWebView(act);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, new Paint());
        fl_webview.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        kg_loading = new KGLoading2(act);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        // Added last so the centred loader draws above the web content and the buttons.
        addView(kg_loading, lp);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Hides the loader once progress reaches 90, which can be before onPageFinished.
                // Both paths check visibility, so the hide-and-enable work runs only once for each
                // time the loader is shown.
                if (newProgress >= 90 && kg_loading.getVisibility() == VISIBLE) {
                    kg_loading.setVisibility(GONE);

                    // Restores the share button's enabled state and removes any color filter once
                    // content is mostly loaded.
                    iv_share.setEnabled(true);
                    iv_share.clearColorFilter();
                }
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                KGLog.i("[sdk-log-cms]", "[KGBrowserView|onPageStarted]==> url: ", url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                KGLog.i("[sdk-log-cms]", "[KGBrowserView|onPageFinished]==> " + getWindowIdentifier() + " & url: " + url);
                // A refresh queued before the first load is posted rather than run inline, so it
                // executes after this callback returns; nulling it makes it run once.
                initLoadEnd = true;
                if (null != refreshTask) {
                    post(refreshTask);
                    refreshTask = null;
                }

                if (kg_loading.getVisibility() == VISIBLE) {
                    kg_loading.setVisibility(GONE);

                    iv_share.setEnabled(true);
                    iv_share.clearColorFilter();
                }
                // If image auto-loading was off for this WebView, it is switched on now that the
                // page has finished.
                if (!view.getSettings().getLoadsImagesAutomatically())
                    view.getSettings().setLoadsImagesAutomatically(true);
            }

            @Override
            public void onReceivedError(final WebView view, int errorCode, String description, String failingUrl) {
                KGLog.w("[sdk-log-cms]", "[KGBrowserView|onReceivedError]==> desc: " + description + "; failingUrl: " + failingUrl + "; errorCode: " + errorCode);
                // The failing URL is kept before the page is replaced, so the error page's refresh
                // link can reload it.
                lastUrl = failingUrl;

                try {
                    view.stopLoading();
                    view.clearView();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Loads a blank page first, then posts the error page onto the view's queue so it
                // starts after the failed load has been torn down. The view width is passed to the
                // config when it builds the error page path.
                view.loadUrl("about:blank");

                view.post(new Runnable() {
                    @Override
                    public void run() {
                        view.loadUrl(KGCMS.getInstance().getConfig().getErrorHtmlPath(view.getWidth()));
                    }
                });
                // Reports the failure to analytics under a different event for each window id;
                // droprate also needs its stored properties, and those may be absent.
                if ("cms_anniversary".equals(getWindowIdentifier())) {
                    BiUtil.get().webLoadFailed("Biography");
                } else if ("cms_activity".equals(getWindowIdentifier())) {
                    BiUtil.get().loadGameActivityFailed(url, from);
                } else if ("droprate".equals(getWindowIdentifier())) {
                    JSONObject data = (JSONObject) KGTools.getProperties("droprate");
                    if (data != null)
                        BiUtil.get().openProbabilityError(data.optString("targetKey"), data.optString("bi_track_key"));
                }
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                KGLog.w("[sdk-log-cms]", "[KGBrowserView|onRenderProcessGone]");
                // 移除并销毁失效的 WebView，返回true，告诉App应用不会崩溃
                webView = KGTools.destroyWebView(fl_webview, webView);
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                KGLog.i("[sdk-log-cms]", "[KGBrowserView|shouldOverrideUrlLoading|1]==> url: ", url);
                // Both shouldOverrideUrlLoading overloads funnel into overrideUrlLoading. This
                // older one passes no Uri, so the URL is parsed there, and a true result stops the
                // WebView from loading it.
                if (overrideUrlLoading(view, null, url))
                    return true;
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                String url = uri.toString();
                KGLog.i("[sdk-log-cms]", "[KGBrowserView|shouldOverrideUrlLoading|2]==> url: ", url);
                if (overrideUrlLoading(view, uri, url))
                    return true;
                return super.shouldOverrideUrlLoading(view, request);
            }
        });

        KGLog.i("[sdk-log-cms]", "[KGBrowserView]==> openUrl: " + openUrl);
        webView.loadUrl(openUrl);
    }


    public void setEventFrom(String from) {
        this.from = from;
    }

    /**
     * 顶部分享按钮点击事件
     */
    private void clickTopShareView() {

        post(new Runnable() {
            @Override
            public void run() {
                final List<ActivityInfo> target_list = ShareUtil.getShareTargetInfo(mActivity, true);
                if (target_list.isEmpty()) {
                    KGHintView hv = new KGHintView(mActivity);
                    hv.setTitleText(R.string.kg_cms__none_social_app_title)
                            .setMessage(R.string.kg_cms__none_social_app_content)
                            .setOnlyOneButton()
                            .setFirstBtnText(R.string.kg_cms__ok)
                            .setFirstBtnBackground(UIUtil.getDrawableId(mActivity, "kg_cms__btn_red"))
                            .setOnFirstBtnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    hv.close();
                                }
                            })
                            .show();
                } else {
                    File share_pic_f = saveViewDraw2File(webView);
                    if (null == share_pic_f) return;

                    if (KGWindowManager.getNativeWindow(KGShareView.class) == null) {
                        KGShareView sv = new KGShareView(mActivity);
                        sv.setPhotoPreferred();
                        sv.setShareData(mSlogan, mSlogan, share_pic_f, target_list);
                        KGShareView.showShareView(mActivity, sv);
                    }
                }
            }
        });


    }

    /**
     * WebView Url 跳转拦截
     */
    private boolean overrideUrlLoading(WebView view, Uri uri, String url) {
        // Dispatch order is bridge prefix first, then the path, then one exact refresh URL; true
        // means the navigation was handled natively. The Uri is parsed here only when the caller
        // had none.
        if (uri == null) uri = Uri.parse(url);
        String action = uri.getPath();
        long cur_time = System.currentTimeMillis();

        if (!TextUtils.isEmpty(url) && url.startsWith(JS_BRIDGE_PREFIX)) {
            // 跳转到 JS 桥梁的处理
            String where = uri.getQueryParameter("action");
            int flag = -1;
            // A missing action is mapped to "" because a switch on a null String throws
            // NullPointerException.
            switch (where == null ? "" : where) {
                case "play":
                    flag = 0;
                    break;
            }
            // Only action=play with event=gog4th does anything, yet the bridge URL is consumed in
            // every case.
            if (flag == 0 && "gog4th".equals(uri.getQueryParameter("event"))) {
                // gog 跳转 play
                toGamePlayGC();
            }
            return true;
        } else if ("/shareActivity".equals(action) && (cur_time - lastClickTime > 500)) {
            lastClickTime = cur_time;
            clickWebShare(view, uri);
            return true;
        } else if ("/savePicture".equals(action) && (cur_time - lastClickTime > 500)) {
            String type = uri.getQueryParameter("type");
            // The save-start event is sent before the permission check, so it is reported even
            // when the save later waits on or is denied permission.
            if ("cms_anniversary".equals(getWindowIdentifier())) {
                BiUtil.get().savePicture("save_picture_event", type, null);
            }

            lastClickTime = cur_time;
            final Uri wUri = uri;
            String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            // Storage permission is checked only below Android Q. On Q and later the save goes
            // through MediaStore with no write permission, so it runs at once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && KGPermissions.isNeedRequestPermissions(mActivity, permissions, REQUEST_CODE_SDCARD)) {
                permissionTask = new Runnable() {
                    @Override
                    public void run() {
                        saveImageToSystemDcim(view, wUri, type);
                    }
                };
            } else {
                saveImageToSystemDcim(view, wUri, type);
            }
            return true;
        } else if ("/redirect".equals(action)) {
            String jump_uri = uri.getQueryParameter("url");
            String query = KGHttp.getQueryParameter(url, "query");
            // The query value is read from the raw URL string and then URL-decoded, so an encoded
            // inner query like a%3D1%26b%3D2 arrives as a=1&b=2.
            if (!TextUtils.isEmpty(query)) query = URLDecoder.decode(query);

            KGCMSConfig config = KGCMS.getInstance().getConfig();
            StringBuilder sb = new StringBuilder();
            sb.append(jump_uri);
            sb.append("?");
            // the user's token, server and name go only to the CMS server's own host
            if (TextUtils.equals(Uri.parse(String.valueOf(jump_uri)).getHost(), Uri.parse(String.valueOf(config.cmsBaseUrl)).getHost())) {
                sb.append("token=").append(config.userInfo.anniToken);
                sb.append("&kingdom=").append(config.userInfo.serverId);
                // The trailing '&' is the separator before lang; when the host differs this block
                // is skipped and lang follows the '?' directly.
                sb.append("&lordname=").append(KGHttp.encode(config.userInfo.gameUserName)).append('&');
            }
            sb.append("lang=").append(config.userInfo.lang);
            sb.append("&platform=android");
            sb.append("&pkg_channel=").append(config.userInfo.pkgChannel);
            sb.append("&sdk=").append(config.sdkVersion);
            sb.append("&time_stamp=").append(System.currentTimeMillis());
            if (!TextUtils.isEmpty(query)) {
                sb.append('&').append(query);
            }

            String open_url = sb.toString();
            // the full url carries the user token, so only the target is logged
            KGLog.i("[sdk-log-cms]", "[KGBrowserView|overrideUrlLoading]==> openUrl: ", jump_uri);
            // Opens the URL in whatever app handles ACTION_VIEW; a failure such as no handler is
            // only logged, and the navigation is still consumed.
            Uri open_uri = Uri.parse(open_url);
            try {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(open_uri);
                mActivity.startActivity(intent);
            } catch (Exception e) {
                KGLog.w("[sdk-log-cms]", "[KGBrowserView|overrideUrlLoading]==> open browser failed");
            }

            if ("cms_anniversary".equals(getWindowIdentifier())) {
                BiUtil.get().clickAnniversaryImageCollection(jump_uri);
            }
            return true;
        } else if ("http://cms.example/refresh".equals(url)) {
            view.stopLoading();
            view.loadUrl(lastUrl);

            if ("cms_anniversary".equals(getWindowIdentifier())) {
                BiUtil.get().clickWebErrorRefresh("Biography");
            }
            return true;
        } else if ("/sendSlogan".equals(action)) {
            // The share button is only ever made visible here; a later slogan without
            // share_switch=1 leaves it shown.
            mSlogan = uri.getQueryParameter("slogan");
            String share_switch = uri.getQueryParameter("share_switch");
            if ("1".equals(share_switch))
                iv_share.setVisibility(VISIBLE);

            return true;
        } else if ("/payForGift".equals(action)) {
            long nowTime = System.currentTimeMillis();
            if (nowTime - lastClickTime < 1000) {
                lastClickTime = nowTime;
                return true;
            }
            lastClickTime = nowTime;

            final String windowId = uri.getQueryParameter("window_id");
            final String cmsProductId = uri.getQueryParameter("cms_product_id");
            final String iapId = uri.getQueryParameter("iap_id");
            final String payId = uri.getQueryParameter("product_id");
            final String groupName = uri.getQueryParameter("groupname");
            String limited_purchase_quantity = uri.getQueryParameter("limited_purchase_quantity");
            String position = uri.getQueryParameter("position");
            // The bi value is taken from the raw URL and decoded separately, so encoded JSON or
            // nested parameters survive.
            String bi = URLDecoder.decode(KGHttp.getQueryParameter(url, "bi"));

            // With no alternative pay channels the game is told at once and the channel is
            // reported as "default". Otherwise a channel picker opens, only if none is already
            // showing, and whatever it passes on close becomes the channel. The analytics click is
            // sent only when one of these two paths actually starts.
            if (KGCMS.getInstance().getConfig().supportPayChannel.isEmpty()) {
                showMaskAndCallback(windowId, cmsProductId, iapId, payId, groupName, null);

                BiUtil.get().clickPayForPersonalizedGift(position, bi);
            } else {
                if (KGWindowManager.getNativeWindow(KGPayChannelView.class) == null) {
                    KGPayChannelView v = new KGPayChannelView(mActivity);
                    v.setOnKGViewClosedListener(new OnKGViewClosedListener() {
                        @Override
                        public void onClosed(Object data) {
                            showMaskAndCallback(windowId, cmsProductId, iapId, payId, groupName, (String) data);
                        }
                    });
                    KGTools.showKGView(mActivity, v);

                    BiUtil.get().clickPayForPersonalizedGift(position, bi);
                }
            }
            return true;
        } else if ("/videoStatus".equals(action)) {
            OnCMSCallback callback = KGCMS.getInstance().getKGCMSCallback();
            if (null != callback) {
                // soundStatus is forwarded to the game as an int under type soundControl.
                int status = NumberUtil.toInt(uri.getQueryParameter("soundStatus"));
                JSONObject data = new JSONObject();
                JsonUtil.put(data, "type", "soundControl");
                JsonUtil.put(data, "soundStatus", status);
                callback.onCMSCallback(KGCMSError.None.toJSONObj(data));
            }
            return true;
        } else if ("/paramsForFront".equals(action)) {
            // The "query" parameter is parsed as JSON to choose the type. target_type wins and
            // closes every native window; dashboard_type hides only cms_activity2. With neither,
            // the payload has no type, but the raw query is still sent.
            String query = uri.getQueryParameter("query");
            JSONObject obj = JsonUtil.buildJSONObject(query);
            String target_type = obj.optString("target_type", "");
            String dashboard_type = obj.optString("dashboard_type", "");
            OnCMSCallback callback = KGCMS.getInstance().getKGCMSCallback();
            JSONObject data = new JSONObject();
            if (!TextUtils.isEmpty(target_type)) {
                JsonUtil.put(data, "type", "openGameUI");
                KGWindowManager.cleanAllNativeWindow();
            } else if (!TextUtils.isEmpty(dashboard_type)) {
                JsonUtil.put(data, "type", "openGameScoreUI");
                KGWindowManager.hideWindow("cms_activity2");
            }

            JsonUtil.put(data, "param", query);
            if (null != callback)
                callback.onCMSCallback(KGCMSError.None.toJSONObj(data));
            return true;
        }

        // Unrecognised URLs, and the share and save paths when debounced, return false so the
        // WebView loads them normally.
        return false;
    }

    private void saveImageToSystemDcim(WebView view, Uri uri, String type) {
        // On Q and later the screenshot is rendered to an app cache file and then copied into
        // MediaStore Pictures as a PNG. Below Q it is written straight into the DCIM directory and
        // handed to the media scanner.
        String pic_name = FileUtil.buildPictureName();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            File dir = FileUtil.getFilesCacheDir(getContext(), "cms");
            File pic_f = new File(dir, pic_name);

            if (savePicture2File(view, uri, type, pic_f, true)) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DISPLAY_NAME, pic_name);
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                values.put(MediaStore.Images.Media.RELATIVE_PATH, android.os.Environment.DIRECTORY_PICTURES);

                final Uri externalUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                final ContentResolver resolver = getContext().getContentResolver();
                // A null insert URI means MediaStore refused the entry; the user gets the failure
                // toast, and the anniversary window also records the failure event.
                final Uri insertUri = resolver.insert(externalUri, values);
                if (null == insertUri) {
                    CharSequence msg = UIUtil.getText(mActivity, R.string.kg_cms__toast_biography_image_save_failed);
                    IToast.show(mActivity, msg, UIUtil.getDrawableId(mActivity, "kg_cms__bg_toast"));

                    if ("cms_anniversary".equals(getWindowIdentifier())) {
                        BiUtil.get().savePicture("save_picture_done_event", type, "Failure");
                    }
                    return;
                }

                FileInputStream fis = null;
                OutputStream os = null;
                try {
                    os = resolver.openOutputStream(insertUri);
                    if (null == os) {
                        CharSequence msg = UIUtil.getText(mActivity, R.string.kg_cms__toast_biography_image_save_failed);
                        IToast.show(mActivity, msg, UIUtil.getDrawableId(mActivity, "kg_cms__bg_toast"));
                        if ("cms_anniversary".equals(getWindowIdentifier())) {
                            BiUtil.get().savePicture("save_picture_done_event", type, "Failure");
                        }
                        return;
                    }
                    fis = new FileInputStream(pic_f);
                    // Copies the cached file into the MediaStore entry in 1 KB chunks until read
                    // returns -1.
                    byte[] buffer = new byte[1024];
                    int numBytesRead;
                    while ((numBytesRead = fis.read(buffer)) != -1) {
                        os.write(buffer, 0, numBytesRead);
                    }
                    os.flush();

                    CharSequence msg = UIUtil.getText(mActivity, R.string.kg_cms__toast_biography_image_save_succeed);
                    IToast.show(mActivity, msg, UIUtil.getDrawableId(mActivity, "kg_cms__bg_toast"));

                    if ("cms_anniversary".equals(getWindowIdentifier())) {
                        BiUtil.get().savePicture("save_picture_done_event", type, "Success");
                    }

                } catch (Exception e) {
                    CharSequence msg = UIUtil.getText(mActivity, R.string.kg_cms__toast_biography_image_save_failed);
                    IToast.show(mActivity, msg, UIUtil.getDrawableId(mActivity, "kg_cms__bg_toast"));

                    if ("cms_anniversary".equals(getWindowIdentifier())) {
                        BiUtil.get().savePicture("save_picture_done_event", type, "Failure");
                    }
                } finally {
                    // Closes both streams in every case, including the early return when no output
                    // stream was opened.
                    KGTools.closeIO(fis, os);
                }
            }
        } else {
            File dir = FileUtil.getSystemDcim();
            File pic_f = new File(dir, pic_name);

            if (savePicture2File(view, uri, type, pic_f, true)) {
                // Below Q, success is reported only when the media scanner calls back, not when
                // the file is written.
                scanPicture2SystemDcim(pic_f, type);
            }
        }
    }

    /**
     * Guarded by the mask window: while a mask is up, a second pay request is dropped entirely,
     * including its callback. The mask cannot be cancelled by the user and closes itself after
     * maskCancelSeconds; the game is told only if a callback is registered.
     */
    private void showMaskAndCallback(String windowId, String cmsProductId, String iapId, String payId, String groupName, String payChannel) {
        if (KGWindowManager.getNativeWindow(KGMaskView.class) == null) {
            KGMaskView mv = new KGMaskView(mActivity);
            mv.setCancelable(false);
            mv.showAndAutoClose(KGCMS.getInstance().getConfig().maskCancelSeconds);

            if (KGCMS.getInstance().getKGCMSCallback() != null) {
                JSONObject data = JsonUtil.putType("pay");
                JsonUtil.put(data, "windowId", windowId);
                JsonUtil.put(data, "cmsProductId", cmsProductId);
                JsonUtil.put(data, "iapId", iapId);
                JsonUtil.put(data, "pay_id", payId);
                JsonUtil.put(data, "groupName", groupName);
                // A null channel, meaning no picker was used, is reported as "default".
                JsonUtil.put(data, "payChannel", payChannel == null ? "default" : payChannel);

                KGCMS.getInstance().getKGCMSCallback().onCMSCallback(KGCMSError.None.toJSONObj(data));
            }
        }
    }

    private void clickWebShare(WebView view, Uri uri) {
        String type = uri.getQueryParameter("type");
        String user_id = uri.getQueryParameter("user_id");
        String gift_id = uri.getQueryParameter("giftId");
        // uploadPath and callbackPath are read from a fully decoded copy of the URL, so values
        // nested in encoded form become readable.
        String url = URLDecoder.decode(uri.toString());
        String share_url = KGHttp.getQueryParameter(url, "uploadPath");
        String callback_url = KGHttp.getQueryParameter(url, "callbackPath");

        if ("cms_anniversary".equals(getWindowIdentifier())) {
            BiUtil.get().clickBrowserShare("click_share_event", "", "", "", type, "");
        }

        // With no SD-card directory the screenshot goes to the app's own files directory, where no
        // storage permission is requested.
        final File dir = FileUtil.getSdCardDir(mActivity, "cms");
        if (null == dir) {
            File appDir = FileUtil.getAppFilesDir(mActivity, "cms");
            File share_pic_f = new File(appDir, FileUtil.buildPictureName());
            // The save result is ignored here; uploadPicture checks that the file exists and shows
            // the share-failed toast if it does not.
            savePicture2File(view, uri, type, share_pic_f, false);
            uploadPicture(share_url, callback_url, share_pic_f, type, gift_id, user_id);
        } else {
            String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && KGPermissions.isNeedRequestPermissions(mActivity, permissions, REQUEST_CODE_SDCARD)) {
                KGLog.d("[sdk-log-cms]", "[KGBrowserView|clickWebShare]==> need request permissions");
                permissionTask = new Runnable() {
                    @Override
                    public void run() {
                        File share_pic_f = new File(dir, FileUtil.buildPictureName());
                        savePicture2File(view, uri, type, share_pic_f, false);
                        uploadPicture(share_url, callback_url, share_pic_f, type, gift_id, user_id);
                    }
                };
            } else {
                KGLog.d("[sdk-log-cms]", "[KGBrowserView|clickWebShare]==> do not need request permissions");
                File share_pic_f = new File(dir, FileUtil.buildPictureName());
                savePicture2File(view, uri, type, share_pic_f, false);
                uploadPicture(share_url, callback_url, share_pic_f, type, gift_id, user_id);
            }
        }
    }

    private boolean savePicture2File(WebView view, Uri uri, String type, File share_pic_f, boolean is_save_pic) {
        try {
            KGLog.i("[sdk-log-cms]", "[KGBrowserView|savePicture2File]==> start save picture to file");
            // Page coordinates arrive in the page's own screen units and are later scaled to the
            // view's pixel size.
            float screen_w = NumberUtil.toFloat(uri.getQueryParameter("screenWidth"));
            float screen_h = NumberUtil.toFloat(uri.getQueryParameter("screenHeight"));
            float origin_w = NumberUtil.toFloat(uri.getQueryParameter("width"));
            float origin_h = NumberUtil.toFloat(uri.getQueryParameter("height"));
            float origin_x = NumberUtil.toFloat(uri.getQueryParameter("x"));
            float origin_y = NumberUtil.toFloat(uri.getQueryParameter("y"));

            // Falls back to capturing the whole view when any of the four sizes is zero; x and y
            // may legitimately be zero.
            if (screen_w == 0.0F || screen_h == 0.0F || origin_w == 0.0F || origin_h == 0.0F) {
                Bitmap draw_bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(draw_bitmap);
                webView.draw(canvas);

                FileUtil.createFile(share_pic_f);
                FileUtil.saveBitmap2File(draw_bitmap, share_pic_f);
                if (!draw_bitmap.isRecycled()) {
                    draw_bitmap.recycle();
                }
            } else {
                int draw_w = view.getWidth();
                int draw_h = view.getHeight();
                // Offsets are rounded up and sizes rounded down. With screen 360×640, x=36, y=64,
                // width 180, height 320 and a 1080×1920 view, the crop is x=108, y=192, w=540,
                // h=960.
                int should_x = (int) Math.ceil((origin_x / screen_w) * draw_w);
                int should_y = (int) Math.ceil((origin_y / screen_h) * draw_h);
                int should_w = (int) Math.floor((origin_w / screen_w) * draw_w);
                int should_h = (int) Math.floor((origin_h / screen_h) * draw_h);

                Bitmap draw_bitmap = Bitmap.createBitmap(draw_w, draw_h, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(draw_bitmap);
                webView.draw(canvas);

                // If the scaled rectangle falls outside the bitmap, or a size rounds to zero,
                // createBitmap throws; the catch below turns that into false.
                Bitmap should_bitmap = Bitmap.createBitmap(draw_bitmap, should_x, should_y, should_w, should_h);

                if (!draw_bitmap.isRecycled()) {
                    draw_bitmap.recycle();
                }

                FileUtil.createFile(share_pic_f);
                FileUtil.saveBitmap2File(should_bitmap, share_pic_f);
                if (!should_bitmap.isRecycled()) {
                    should_bitmap.recycle();
                }
            }
            return true;
        } catch (Exception e) {
            KGLog.w("[sdk-log-cms]", "[KGBrowserView|savePicture2File]==> save picture failed", e);
            // The failure toast is shown only for the save flow; the share flow relies on the
            // missing-file toast in uploadPicture.
            if (is_save_pic) {
                IToast.show(mActivity, UIUtil.getText(mActivity, R.string.kg_cms__toast_biography_image_save_failed),
                        UIUtil.getDrawableId(mActivity, "kg_cms__bg_toast"));
            }

            if ("cms_anniversary".equals(getWindowIdentifier())) {
                BiUtil.get().savePicture("save_picture_done_event", type, "Failure");
            }
            return false;
        }
    }

    /**
     * 为 View(WebView) 截屏并保存
     */
    private File saveViewDraw2File(View v) {
        // The bitmap is sized from the webView field but drawn from v, so callers pass the web
        // view. It returns the written file, or null after showing the share-failed toast.
        try {
            Bitmap draw_bitmap = Bitmap.createBitmap(webView.getWidth(), webView.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(draw_bitmap);
            v.draw(canvas);

            File dir = FileUtil.getSdCardDir(mActivity, "cms");
            File share_pic_f = new File(dir, FileUtil.buildPictureName());
            FileUtil.createFile(share_pic_f);
            FileUtil.saveBitmap2File(draw_bitmap, share_pic_f);

            if (!draw_bitmap.isRecycled()) {
                draw_bitmap.recycle();
            }
            return share_pic_f;
        } catch (Exception e) {
            IToast.show(mActivity, UIUtil.getText(mActivity, R.string.kg_cms__toast_share_failed),
                    UIUtil.getDrawableId(mActivity, "kg_cms__bg_toast"));
        }
        return null;
    }

    private void scanPicture2SystemDcim(File pic_f, final String type) {
        // The success toast and analytics event fire from onScanCompleted, after the system has
        // indexed the file.
        FileUtil.scanFileToSystemDcim(mActivity, pic_f, new MediaScannerConnection.MediaScannerConnectionClient() {
            @Override
            public void onMediaScannerConnected() {
            }

            @Override
            public void onScanCompleted(String path, Uri uri) {
                IToast.show(mActivity, UIUtil.getText(mActivity, R.string.kg_cms__toast_biography_image_save_succeed),
                        UIUtil.getDrawableId(mActivity, "kg_cms__bg_toast"));

                if ("cms_anniversary".equals(getWindowIdentifier())) {
                    BiUtil.get().savePicture("save_picture_done_event", type, "Success");
                }
            }
        });
    }

    /**
     * 上传 WebView 截屏并打开分享框
     */
    private void uploadPicture(String upload_path, final String callback_path, final File pic_f, final String type, final String gift_id, final String user_id) {
        // Stops before any request when the screenshot was not written.
        if (!FileUtil.isExistsFile(pic_f)) {
            KGLog.w("[sdk-log-cms]", "[KGBrowserView|uploadPicture]==> no such file: " + pic_f.getPath());
            IToast.show(mActivity, UIUtil.getText(mActivity, R.string.kg_cms__toast_share_failed),
                    UIUtil.getDrawableId(mActivity, "kg_cms__bg_toast"));
            return;
        }

        // The loading view doubles as a lock: while one is showing, further uploads are ignored
        // without any message. It is closed in both onResponse and onError.
        if (null == KGWindowManager.getNativeWindow(KGLoadingView.class)) {
            KGTools.showKGView(mActivity, new KGLoadingView(mActivity));

            KGCMSConfig config = KGCMS.getInstance().getConfig();
            KGRequestBody body = new KGRequestBody()
                    .add("uid", config.userInfo.gameUid)
                    .add("share_type", type)
                    .add("pkg_channel", config.userInfo.pkgChannel)
                    .add("fpid", config.userInfo.fpid)
                    .add("lang", config.userInfo.lang)
                    .add("platform", "android")
                    .add("game_id", config.userInfo.gameId)
                    .addFile("share_img", pic_f);
            KGRequest req = new KGRequest();
            // Sends the user fields and the screenshot to cmsBaseUrl plus the page-supplied path,
            // with a 60-second timeout.
            req.body(body).url(config.cmsBaseUrl + upload_path).callback(new Callback() {

                @Override
                public void onResponse(KGResponse resp) {
                    KGLog.i("[sdk-log-cms]", "[KGBrowserView | uploadPicture | onResponse] ==> json:" + resp.string());
                    KGWindowManager.closeWindow(KGLoadingView.class);
                    JSONObject object = resp.toJSONObject();

                    try {
                        // Only errCode 0 continues; a missing errCode, data or any of the four
                        // share fields throws JSONException and ends in the share-failed toast.
                        int errCode = object.getInt("errCode");
                        if (errCode == 0) {
                            JSONObject data = object.getJSONObject("data");
                            String share_id = data.getString("share_id");
                            String share_title = data.getString("title");
                            String share_img = data.getString("share_img");
                            String share_url = data.getString("share_url");

                            // If the window was detached while the upload was in flight, no share
                            // panel is opened.
                            if (isDetached()) return;

                            openSharePanel(callback_path, share_title, share_url, share_id, gift_id, type, user_id, share_img, pic_f);
                        } else {
                            KGLog.w("[sdk-log-cms]", "[KGBrowserView | uploadPicture] ==> errCode = " + errCode + " & errMsg:" + object.getString("errMsg"));
                            IToast.show(mActivity, UIUtil.getText(mActivity, R.string.kg_cms__toast_share_failed),
                                    UIUtil.getDrawableId(mActivity, "kg_cms__bg_toast"));
                        }

                    } catch (JSONException e) {
                        KGLog.w("[sdk-log-cms]", "[KGBrowserView | uploadPicture | catch] ==> upload picture response data parse failed:", e);
                        IToast.show(mActivity, UIUtil.getText(mActivity, R.string.kg_cms__toast_share_failed),
                                UIUtil.getDrawableId(mActivity, "kg_cms__bg_toast"));
                    }
                }

                @Override
                public void onError(KGResponse resp) {
                    KGLog.w("[sdk-log-cms]", "[KGBrowserView | uploadPicture | onError] ==> " + resp.toString());
                    KGWindowManager.closeWindow(KGLoadingView.class);
                    IToast.show(mActivity, UIUtil.getText(mActivity, R.string.kg_cms__toast_share_failed),
                            UIUtil.getDrawableId(mActivity, "kg_cms__bg_toast"));
                }
            }).timeout(60 * 1000).start();
        }
    }

    /**
     * 打开分享面板进行分享
     */
    private void openSharePanel(final String callback_path, final String share_title, final String share_url, final String share_id, final String gift_id, final String type, final String user_id, final String share_img, final File pic_f) {
        /********* 拉取可分享的渠道************************/
        final List<ActivityInfo> target_list = ShareUtil.getShareTargetInfo(mActivity, true);
        // Without any installed share target, a one-button hint is shown instead of the panel, and
        // no post-share report is sent.
        if (target_list.isEmpty()) {
            KGHintView hv = new KGHintView(mActivity);
            hv.setTitleText(R.string.kg_cms__none_social_app_title)
                    .setMessage(R.string.kg_cms__none_social_app_content)
                    .setOnlyOneButton()
                    .setFirstBtnText(R.string.kg_cms__ok)
                    .setFirstBtnBackground(UIUtil.getDrawableId(mActivity, "kg_cms__btn_red"))
                    .setOnFirstBtnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            hv.close();
                        }
                    })
                    .show();
            return;
        }

        // 挂起 ShareView
        if (KGWindowManager.getNativeWindow(KGShareView.class) == null) {
            // Only one share panel at a time. When it closes, for any outcome, the post-share
            // report goes to the server, and the anniversary window also logs the result passed in
            // by the panel.
            KGShareView sv = new KGShareView(mActivity);
            sv.setShareData(share_title, share_url, pic_f, target_list);
            KGShareView.showShareView(mActivity, sv);
            sv.setOnKGViewClosedListener(new OnKGViewClosedListener() {
                @Override
                public void onClosed(Object data) {
                    shareAfterCallback(callback_path, share_id, gift_id, user_id, type);

                    if ("cms_anniversary".equals(getWindowIdentifier())) {
                        BiUtil.get().browserShareResult(share_title, share_img, share_url, type, share_id, (String) data);
                    }
                }
            });

            if ("cms_anniversary".equals(getWindowIdentifier())) {
                BiUtil.get().clickBrowserShare("start_share_event", share_title, share_img, share_url, type, share_id);
            }
        }
    }

    /**
     * 分享完成后的回调
     */
    private void shareAfterCallback(String callback_path, String share_id, String gift_id, String user_id, String type) {
        // Reports a finished share to activityBaseUrl, not the cmsBaseUrl used for the upload. The
        // request is fire-and-forget: the response or error is only logged, and nothing is
        // retried.
        KGCMSConfig config = KGCMS.getInstance().getConfig();

        KGRequestBody body = new KGRequestBody()
                .add("user_id", user_id)
                .add("game_id", config.userInfo.gameId)
                .add("fpid", config.userInfo.fpid)
                .add("uid", config.userInfo.gameUid)
                .add("share_id", share_id)
                .add("gift_id", gift_id)
                .add("lang", config.userInfo.lang)
                .add("task_type", type)
                .add("game_token", config.userInfo.gameToken);
        new KGRequest().body(body).url(config.activityBaseUrl + callback_path).callback(new Callback() {
            @Override
            public void onResponse(KGResponse resp) {
                KGLog.i("[sdk-log-cms]", "[KGBrowserView|shareAfterCallback]==> share after callback result: " + resp.string());
            }

            @Override
            public void onError(KGResponse resp) {
                KGLog.w("[sdk-log-cms]", "[KGBrowserView|shareAfterCallback]==> share after callback failed: " + resp.toString());
            }
        }).start();
    }

    /**
     * Returns "" rather than null before the page has sent a slogan.
     */
    public String getSloganText() {
        if (null == mSlogan) {
            return "";
        }
        return mSlogan;
    }

    /**
     * Returns early once the web view has been destroyed by finish or a render-process loss, if
     * destroyWebView leaves the field null.
     */
    public void refresh(final String keyword) {
        if (null == webView) {
            KGLog.w("[sdk-log-cms]", "[KGBrowserView|refresh]==> webView is null");
            return;
        }

        // After the first load the page's JS refresh API is called directly. Before it, the loader
        // is shown and the call is deferred, and only the latest keyword survives because a new
        // task replaces the old one.
        if (initLoadEnd) {
            webView.callJSApi("refresh", keyword);
            kg_loading.setVisibility(GONE);
        } else {
            KGLog.w("[sdk-log-cms]", "[KGBrowserView|refresh]==> initLoadEnd == false & " + getWindowIdentifier());
            kg_loading.setVisibility(VISIBLE);
            refreshTask = new Runnable() {
                @Override
                public void run() {
                    KGLog.i("[sdk-log-cms]", "[KGBrowserView|refresh|run]==> run delayed refresh task");
                    kg_loading.setVisibility(GONE);
                    // Re-enters refresh; by now initLoadEnd is true, so the JS branch runs.
                    refresh(keyword);
                }
            };
        }
    }

    public void finish() {
        // The window is closed before the WebView is destroyed and its field replaced.
        closeCurrentWindow();
        webView = KGTools.destroyWebView(fl_webview, webView);
        KGLog.i("[sdk-log-cms]", "[KGBrowserView|finish]==> finish window: " + getWindowIdentifier());
    }

    @Override
    protected void onAttached() {
        // Registration lets onRequestPermissionsResult receive the storage grant for this view;
        // onDetached undoes it.
        KGPermissions.registerRequestPermissionsResultCallback(this);

        KGCMSConfig config = KGCMS.getInstance().getConfig();
        if ("gog".equals(KGCMS.GAME_NAME) && "cms_anniversary".equals(getWindowIdentifier())) {
            //BI
            BiUtil.get().openAnniversaryWindow();
        }

        if ("cms_activity".equals(getWindowIdentifier())) {
            BiUtil.get().openGameActivity(from, openUrl);
        } else if ("cms_lottery".equals(getWindowIdentifier())) {
            JSONObject data = (JSONObject) KGTools.getProperties("cms_lottery");
            if (data != null)
                BiUtil.get().openLotteryView(data.optString("bi_track_key"));
        } else if ("gold_activity".equals(getWindowIdentifier())) {
            BiUtil.get().openGoldActivity("gold_activity", config.trackKey);
        }
    }

    @Override
    protected void onPause() {
        // Pausing always closes any open share panel.
        KGWindowManager.closeWindow(KGShareView.class);
    }

    @Override
    protected void onDetached() {
        // Dropping the pending tasks keeps a late page finish or permission grant from touching
        // this detached view.
        refreshTask = null;
        permissionTask = null;
        KGPermissions.unregisterRequestPermissionsResultCallback(this);
        KGCMSConfig config = KGCMS.getInstance().getConfig();
        String windowId = getWindowIdentifier();
        if ("cms_activity".equals(windowId)) {
            BiUtil.get().closeGameActivity(from, openUrl, mSlogan);
        } else if ("gog".equals(KGCMS.GAME_NAME) && "cms_anniversary".equals(windowId)) {
            BiUtil.get().closeAnniversaryWindow();
        } else if ("cms_lottery".equals(windowId)) {
            // Properties read with getProperties while the window is open are removed here on
            // close, so each is reported once.
            JSONObject data = (JSONObject) KGTools.removeProperties("cms_lottery");
            if (data != null)
                BiUtil.get().closeLotteryView(data.optString("bi_track_key"));
        } else if ("droprate".equals(windowId)) {
            JSONObject data = (JSONObject) KGTools.removeProperties("droprate");
            if (data != null)
                BiUtil.get().closeProbability(data.optString("targetKey"), data.optString("bi_track_key"));
        }

        if ("gold_activity".equals(windowId))
            BiUtil.get().closeGoldActivity(windowId, config.trackKey);

        // Closing any of these activity-type windows reloads the CMS activity data; the
        // personalized gift window reloads its own package data instead.
        if ("cms_activity".equals(windowId)
                || "cms_activity2".equals(windowId)
                || "cms_reservation".equals(windowId)
                || "cms_lottery".equals(windowId)
                || "koaExpansion202007".equals(windowId)
                || "gold_activity".equals(windowId)) {
            KGCMS.getInstance().initCmsActivity();
        } else if ("cms_personalized_gift".equals(windowId)) {
            KGCMS.getInstance().initPersonalizedGiftPackage();
        }

        if ("cms_reservoir".equals(windowId)) {
            JSONObject data = new JSONObject();
            JsonUtil.put(data, "type", "closeReservoirView");
            KGCMS.getInstance().getKGCMSCallback().onCMSCallback(KGCMSError.None.toJSONObj(data));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any denied permission counts as a failure and shows a toast; the pending task then stays
        // in permissionTask until it is replaced, a later grant runs it, or the view detaches.
        if (requestCode == REQUEST_CODE_SDCARD) {
            boolean allGranted = true;
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                }
            }

            if (allGranted) { // 所有权限都获得允许
                KGLog.i("[sdk-log-cms]", "[KGBrowserView|onRequestPermissionsResult]==> get all permission succeed");
                if (permissionTask != null) {
                    KGLog.i("[sdk-log-cms]", "[KGBrowserView|onRequestPermissionsResult]==> start run task");
                    permissionTask.run();
                    permissionTask = null;
                }
            } else {
                CharSequence msg = UIUtil.getText(mActivity, R.string.kg_cms__toast_save_picture_permission_failed);
                IToast.show(mActivity, msg, UIUtil.getDrawableId(mActivity, "kg_cms__bg_toast"));
            }
        }
    }

    /**
     * If the game registered no callback, nothing happens and the window stays open; otherwise the
     * game is told first and the window then closes.
     */
    private void toGamePlayGC() {
        OnCMSCallback callback = KGCMS.getInstance().getKGCMSCallback();
        JSONObject data = JsonUtil.putType("playGog4thGC");
        if (null == callback) {
            return;
        }
        callback.onCMSCallback(KGCMSError.None.toJSONObj(data));
        closeCurrentWindow();
    }
}
