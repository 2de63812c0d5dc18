/*
 * Hosts a web page inside an overlay window and bridges it to the native SDK. The constructor
 * builds a loading spinner and a transparent WebView, loads the URL and arms a 30-second timeout
 * that a finished page load disarms. An error or the timeout closes the window and asks the
 * subclass for a failure hint. Navigations are intercepted by URL path to close the window, share,
 * change the close button's mode, pick and upload photos, or save a picture to the album, with
 * results sent back to the page through callJsApi on the UI thread. Subclasses supply the scale,
 * background, close button, failure hint and extra URL hooks, and detaching destroys the WebView
 * and reports a close event to the host callback.
 */
package com.lorlabex.sdk_community;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;

import com.lorlabex.common.view.KGLoading;
import com.lorlabex.tools.FileUtil;
import com.lorlabex.tools.ICalRealScale;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGCompressUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGPermissions;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.KeyBoardListener;
import com.lorlabex.tools.NumberUtil;
import com.lorlabex.tools.SPUtil;
import com.lorlabex.tools.ThreadUtil;
import com.lorlabex.tools.imgloader.ImgLoader;
import com.lorlabex.tools.widget.KGViewGroup;
import com.lorlabex.tools.widget.KGWebView;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.engine.ImageEngine;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnImageCompleteCallback;
import com.luck.picture.lib.listener.OnResultCallbackListener;
import com.luck.picture.lib.widget.longimage.SubsamplingScaleImageView;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class KGH5View extends KGViewGroup implements ICalRealScale, KeyBoardListener.OnKeyBoardChangeListener {

    /**
     * Preference key written by callbackSetOrientation: false when orientation 1 is reported, true
     * for any other value.
     */
    public static final String IGNORE_CHECK_ORIENTATION = "com.lorlabex.ignoreCheckOrientation";
    /**
     * Computed once in the constructor through calculateScale, before any subclass layout code
     * runs; realSize and currentScale read it.
     */
    protected final float SCALE;
    protected KGWebView webView;
    /**
     * True from startTimeout until onPageFinished, and the timeout runnable acts only while it is
     * still set. It is volatile so a write on one thread is seen by others.
     */
    private volatile boolean loadPending;
    /**
     * Tags the storage permission request so the shared permission callback can ignore results
     * that belong to other requests.
     */
    private static final int REQUEST_CODE = 99998;
    private final KeyBoardListener keyBoardListener;
    private KGLoading loading;
    /**
     * Posted 30 seconds after loading starts. If no page has finished by then, it treats the load
     * as failed in the same way onReceivedError does.
     */
    private Runnable webViewTimeout = new Runnable() {
        @Override
        public void run() {
            if (loadPending) {
                closeCurrentWindow();
                BiUtil.loadWebView("failed");
                loadFailedHintView();
            }
        }
    };

    /**
     * Order matters here. SCALE is set before setParentContainerBackground and initCloseView
     * because subclass sizing goes through realSize. The spinner is added before the WebView,
     * whose transparent background lets the spinner show through until onPageFinished removes it.
     */
    public KGH5View(Activity activity, String url) {
        super(activity);

        keyBoardListener = new KeyBoardListener(activity);
        keyBoardListener.registerKeyBoardChangeListener(this);

        setWindowGroup(KGCommunity.GROUP_VIEW_ID);
        setWindowIdentifier(KGH5View.class.getName());

        SCALE = calculateScale();

        setParentContainerBackground();

        loading = KGLoading.create(0);
        RelativeLayout.LayoutParams loadingParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        loadingParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        KGConfig config = KGCommunity.Instance().getConfig();
        addView(loading, loadingParams);

        //web
        webView = new KGWebView(activity);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.setBackgroundColor(Color.TRANSPARENT);
        RelativeLayout.LayoutParams lp_web = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        addView(webView, lp_web);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                KGLog.i("[sdk-log-community]", "[KGH5View|onPageStarted]==> url: ", url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                KGLog.i("[sdk-log-community]", "[KGH5View|onPageFinished]");
                // Turns automatic image loading back on if the WebView settings had it off, so
                // images appear once the page is done.
                if (!view.getSettings().getLoadsImagesAutomatically()) {
                    view.getSettings().setLoadsImagesAutomatically(true);
                }
                // Clearing the flag disarms the pending timeout; removing the spinner is guarded,
                // so repeated finish events are harmless.
                loadPending = false;
                removeLoadingViewAndCloseView();
                BiUtil.loadWebView("webview_end");
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                KGLog.w_F("[sdk-log-community]", "[KGH5View|onReceivedError] errCode:{0}, desc:{1}, failingUrl:{2}", errorCode, description, failingUrl);
                // Failure path shared with the timeout: close the window, report failed, then show
                // the subclass hint.
                closeCurrentWindow();
                BiUtil.loadWebView("failed");
                loadFailedHintView();
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                KGLog.w("[sdk-log-community]", "[KGH5View|onRenderProcessGone]");
                // 移除并销毁失效的 WebView
                webView = KGTools.destroyWebView(KGH5View.this, webView);
                return true;
            }

            // Older callback without a request object: it passes a null Uri so overrideUrlLoading
            // parses the string itself. Falling through to super lets the WebView load the URL.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (overrideUrlLoading(view, null, url)) {
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                if (overrideUrlLoading(view, uri, uri.toString())) {
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, request);
            }
        });
        // The page callbacks and the timeout both run on the UI thread; loading starts before the
        // timeout is armed.
        webView.loadUrl(url);
        startTimeout();

        BiUtil.loadWebView("webview_start");
        // 初始化关闭按钮
        initCloseView(activity, config.cutoutWidth);
    }

    /**
     * Only the first call has an effect, because afterwards loading is null and later calls return
     * at once. The call also asks the subclass to hide its close button.
     */
    private void removeLoadingViewAndCloseView() {
        if (loading == null) { return; }
        loading.setVisibility(View.INVISIBLE);
        removeView(loading);
        loading = null;
        hideCloseView();
    }

    /**
     * Posts the timeout runnable 30000 ms later; onDetached removes it so it cannot fire after the
     * view is gone.
     */
    private void startTimeout() {
        loadPending = true;
        ThreadUtil.runOnUI(webViewTimeout, 30000);
    }

    public void onBackPressed() {
        // Walks back through the page history first, and closes through the base class only when
        // there is no history or the WebView is gone.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * 设置背景色
     */
    protected abstract void setParentContainerBackground();

    /**
     * 设置关闭按钮
     */
    protected abstract void initCloseView(Context context, int deviceSafeHeight);

    @Override
    public float currentScale() {
        return SCALE;
    }

    @Override
    public int realSize(float size) {
        // Truncates toward zero: with SCALE 1.5, realSize(35) computes 52.5 and returns 52.
        return (int) (SCALE * size);
    }

    @Override
    protected void onDetached() {
        // Unregisters the keyboard listener, destroys the WebView and cancels the pending timeout
        // before telling the host that the community view closed.
        keyBoardListener.unRegisterKeyBoardChangeListener();
        webView = KGTools.destroyWebView(this, webView);
        KGApi.initApi();
        ThreadUtil.UIHandler().removeCallbacks(webViewTimeout);

        // 增加一个关闭回调
        JSONObject jsonObject = new JSONObject();
        JsonUtil.put(jsonObject, "sdkEvent", "close_community_view");
        KGCommunity.Instance().getCallback().onCallback(KGCommunity.buildCallbackJson(0, "action", "ok", jsonObject));
    }

    /**
     * 处理url hook
     *
     * @param view
     * @param uri
     * @param url
     */
    private boolean overrideUrlLoading(WebView view, Uri uri, String url) {
        // Returns true when the navigation was consumed natively. The Uri is built from the string
        // when the older callback supplied none.
        KGLog.i("[sdk-log-community]", "[KGH5View|overrideUrlLoading]==> url: ", url);
        if (uri == null) {
            uri = Uri.parse(url);
        }

        String path = uri.getPath();
        switch (path == null ? "" : path) {
            case "/close":
                closeCurrentWindow();
                return true;
            case "/share":
                clickShare(uri);
                return true;
            case "/changeCloseMode":
                //MODE范围：
                //hide：隐藏当前关闭按钮
                //show：展示默认按钮
                //dark：展示黑暗主题
                //light：展示明亮主题
                String mode = uri.getQueryParameter("mode");
                changeCloseMode(mode);
                return true;
            case "/openFile":
                clickOpenPhotoAlbum(uri);
                return true;
            case "/downFile":
                clickSavePictureToDcim(uri);
                return true;
        }
        return overrideUrlLoading(view, uri, url, path);
    }

    /**
     * H5切换关闭按钮样式
     */
    protected void changeCloseMode(String mode) {

    }

    /**
     * H5点击分享
     */
    private void clickShare(Uri uri) {
        // Forwards the url and loginfo query parameters to the host callback as a share_url event;
        // no reply is sent to the page.
        String url = uri.getQueryParameter("url");
        String loginfo = uri.getQueryParameter("loginfo");

        JSONObject jsonObject = new JSONObject();
        JsonUtil.put(jsonObject, "sdkEvent", "share_url");
        JsonUtil.put(jsonObject, "linkAddress", url);
        JsonUtil.put(jsonObject, "logInfo", loginfo);
        KGCommunity.Instance().getCallback().onCallback(KGCommunity.buildCallbackJson(0, "action", "ok", jsonObject));
    }

    /**
     * H5调起图片选择
     */
    private void clickOpenPhotoAlbum(Uri uri) {
        // All four values come from the page's query string, and apiKey and apiSecret go to the
        // upload unchanged. The picked images arrive in onResult and the heavy work moves to a
        // background thread; cancelling only logs, so the page hears nothing.
        String count = uri.getQueryParameter("count");
        String actionId = uri.getQueryParameter("actionId");
        String apiKey = uri.getQueryParameter("apiKey");
        String apiSecret = uri.getQueryParameter("apiSecret");

        PictureSelector.create(KGTools.getActivity())
                .openGallery(PictureMimeType.ofImage())
                .imageEngine(buildImageEngine())
                .maxSelectNum(NumberUtil.toInt(count))
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(List<LocalMedia> result) {
                        ThreadUtil.start(() -> handlePictureOnThread(actionId, apiKey, apiSecret, result));
                    }

                    @Override
                    public void onCancel() {
                        KGLog.d("[sdk-log-community]", "[KGH5View|clickOpenPhotoAlbum] user cancel");
                    }
                });
    }

    /**
     * 处理图片(检测大小+压缩+上传)，在非主线程执行
     */
    private void handlePictureOnThread(final String actionId, String apiKey, String apiSecret, List<LocalMedia> result) {
        // The page is told how many images were chosen before compression runs, so this count can
        // exceed the number uploaded when an image fails to compress.
        callJsStartUploadPicture(actionId, result.size());
        List<Object> files = compressImageIfNeed(result);
        // 上传图片
        KGApi.uploadImage(apiKey, apiSecret, files, (array) -> {
            //array 中有返回值，则表示成功
            callJsUploadPictureEnd(actionId, array);
            // Only File entries are deleted, and only compression can produce them; Uri entries
            // point at the user's originals and are left alone.
            for (Object file : files) {
                if (file instanceof File) {
                    FileUtil.delete((File) file);
                }
            }
        });
    }

    /**
     * Builds the upload list in selection order. Images up to 1048576 bytes (1 MiB) go in as their
     * content Uri, and larger ones are read through the ContentResolver and replaced by what
     * compressQuality returns for a 1 MiB target. For example, an 800 KB image stays a Uri and a 3
     * MB image is compressed. If opening or compressing throws, the stack trace is printed and
     * that image is left out, so the list can be shorter than the selection.
     */
    private List<Object> compressImageIfNeed(List<LocalMedia> result) {
        ContentResolver resolver = KGTools.getAppContext().getContentResolver();
        List<Object> files = new ArrayList<>(result.size());
        for (LocalMedia localMedia : result) {
            Uri uri = Uri.parse(localMedia.getPath());
            // 超过1MB的图片压缩到1MB以内
            if (localMedia.getSize() <= 1048576L) {
                files.add(uri);
                continue;
            }
            ParcelFileDescriptor parcelFileDescriptor = null;
            FileInputStream in = null;
            try {
                parcelFileDescriptor = resolver.openFileDescriptor(uri, "r");
                in = new FileInputStream(parcelFileDescriptor.getFileDescriptor());
                files.add(KGCompressUtil.compressQuality(in, 1048576L));
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Closes the stream and the descriptor whether compression succeeded or failed.
                KGTools.closeIO(in, parcelFileDescriptor);
            }
        }
        return files;
    }

    /**
     * 图片选择引擎
     *
     * @return
     */
    private ImageEngine buildImageEngine() {
        // The picker calls these to draw thumbnails; the basic, grid and folder loads go through
        // ImgLoader.
        return new ImageEngine() {
            @Override
            public void loadImage(Context context, String url, ImageView imageView) {
                ImgLoader.load(url).into(imageView);
            }

            @Override
            public void loadImage(Context context, String url, ImageView imageView, SubsamplingScaleImageView longImageView) {

            }

            @Override
            public void loadImage(Context context, String url, final ImageView imageView, final SubsamplingScaleImageView longImageView, OnImageCompleteCallback callback) {

            }

            @Override
            public void loadAsGifImage(Context context, String url, ImageView imageView) {

            }

            @Override
            public void loadGridImage(Context context, String url, ImageView imageView) {
                ImgLoader.load(url).into(imageView);
            }

            @Override
            public void loadFolderImage(Context context, String url, ImageView imageView) {
                ImgLoader.load(url).into(imageView);
            }
        };
    }

    /**
     * H5点击保存图片
     */
    private void clickSavePictureToDcim(Uri uri) {
        // Permission is checked first. On success, the image at the url query parameter is
        // downloaded to a file and handed to saveToSystemAlbum. The download's error argument is
        // ignored, so a failed download is caught only by saveToSystemAlbum's null and existence
        // check.
        checkPermissions(isGranted -> {
            if (isGranted) {
                String picUrl = uri.getQueryParameter("url");
                KGLog.d("[sdk-log-community]", "[KGH5View|clickSavePictureToDcim] picUrl: " + picUrl);
                ImgLoader.load(picUrl).asFile().into((file, e) -> saveToSystemAlbum(file));
            } else {
                callJsDownPictureFailed();
            }
        });
    }

    /**
     * Reports through the callback whether the album may be written. The answer comes at once on
     * Android 10 and later, or when no request is needed; otherwise it comes later from the
     * permission result.
     */
    private void checkPermissions(BoolCallback callback) {
        // From Android 10 the album is written through MediaStore, with no storage permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            callback.onResult(true);
            return;
        }
        Activity activity = KGTools.getActivity();
        // Registered before the request is made so the result is not missed. It ignores other
        // request codes, unregisters itself, and reports granted only when every entry in
        // grantResults is granted; an empty array counts as granted.
        ActivityCompat.OnRequestPermissionsResultCallback resultCallback = new ActivityCompat.OnRequestPermissionsResultCallback() {
            @Override
            public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                if (REQUEST_CODE == requestCode) {
                    KGPermissions.unregisterRequestPermissionsResultCallback(this);
                    boolean isGranted = true;
                    for (int rs : grantResults) {
                        if (rs != PackageManager.PERMISSION_GRANTED) {
                            isGranted = false;
                            break;
                        }
                    }
                    callback.onResult(isGranted);
                }
            }
        };
        KGPermissions.registerRequestPermissionsResultCallback(resultCallback);
        // When KGPermissions reports that no request is needed, the listener is removed at once
        // and success is reported directly.
        if (!KGPermissions.isNeedRequestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE)) {
            KGPermissions.unregisterRequestPermissionsResultCallback(resultCallback);
            callback.onResult(true);
        }
    }


    private interface BoolCallback {
        void onResult(boolean isGranted);
    }

    private void saveToSystemAlbum(final File file) {
        // A null or non-existent file fails straight away; otherwise FileUtil writes the image,
        // and its callback maps to downPicture 1 or 0.
        if (file == null || !file.exists()) {
            callJsDownPictureFailed();
            return;
        }
        FileUtil.saveImageToSystemAlbum(file, new FileUtil.FileWriteCallback() {
            @Override
            public void onSuccess() {
                callJsDownPictureSuccess();
            }

            @Override
            public void onFail(String msg) {
                callJsDownPictureFailed();
            }
        });
    }

    /**
     * 调用JS下载成功
     */
    private void callJsDownPictureSuccess() {
        // JS calls are posted to the UI thread because WebView methods must run there, and these
        // results can arrive from background callbacks.
        ThreadUtil.runOnUI(() -> callJsApi("downPicture", "1"));
    }

    /**
     * 调用JS下载失败
     */
    private void callJsDownPictureFailed() {
        ThreadUtil.runOnUI(() -> callJsApi("downPicture", "0"));
    }

    /**
     * 调用JS图片选择完成
     */
    private void callJsStartUploadPicture(String actionId, int count) {
        // Sends chooseFinish with the page's actionId so the page can match the reply to its
        // request, for example actionId with count 3.
        JSONObject json = new JSONObject();
        JsonUtil.put(json, "actionId", actionId);
        JsonUtil.put(json, "count", count);
        ThreadUtil.runOnUI(() -> callJsApi("chooseFinish", json.toString()));
    }

    /**
     * 调用JS图片上传结束
     */
    private void callJsUploadPictureEnd(String actionId, JSONArray array) {
        // result is 1 when the upload returned an array and 0 when it returned null; data carries
        // the array itself.
        JSONObject json = new JSONObject();
        JsonUtil.put(json, "actionId", actionId);
        JsonUtil.put(json, "result", array != null ? 1 : 0);
        JsonUtil.put(json, "data", array);
        ThreadUtil.runOnUI(() -> callJsApi("backImgUrl", json.toString()));
    }

    @Override
    public void keyBoardShow(int height) {
        // Lifts the WebView by giving it a bottom margin equal to the keyboard height, so page
        // content stays above the keyboard; keyBoardHide sets the margin back to 0.
        if (webView != null) {
            RelativeLayout.LayoutParams wvLp = (RelativeLayout.LayoutParams) webView.getLayoutParams();
            wvLp.bottomMargin = height;
            webView.setLayoutParams(wvLp);
        }
    }

    /**
     * Stores whether orientation checks are ignored, false only for 1, and reports the orientation
     * to the host as a setOrientation callback.
     */
    protected void callbackSetOrientation(int orientation) {
        if (orientation == 1) {
            SPUtil.putBool(KGTools.getActivity(), IGNORE_CHECK_ORIENTATION, false);
        } else {
            SPUtil.putBool(KGTools.getActivity(), IGNORE_CHECK_ORIENTATION, true);
        }
        JSONObject json = new JSONObject();
        JsonUtil.put(json, "screenOrientation", orientation);
        JSONObject callback = KGCommunity.buildCallbackJson(0, "setOrientation", "", json);
        KGCommunity.Instance().getCallback().onCallback(callback);
    }

    @Override
    public void keyBoardHide(int height) {
        if (webView != null) {
            RelativeLayout.LayoutParams wvLp = (RelativeLayout.LayoutParams) webView.getLayoutParams();
            wvLp.bottomMargin = 0;
            webView.setLayoutParams(wvLp);
        }
    }

    protected void callJsApi(String jsApi, String jsonData) {
        // Skips the call whenever webView is null.
        if (webView == null) { return; }
        webView.callJSApi(jsApi, jsonData);
    }


    // ==========================================需要子类实现=======================================


    /**
     * 加载网络异常等错误提示界面
     */
    protected abstract void loadFailedHintView();

    /**
     * 处理url hook
     */
    protected abstract boolean overrideUrlLoading(WebView view, Uri uri, String url, String path);

    /**
     * 隐藏关闭按钮控件
     */
    protected abstract void hideCloseView();
}
