/*
 * Portrait variant of the H5 view: a white page sized against a 1280 by 720 design, with a square
 * close button pinned to the top right. Attaching forces portrait and reports orientation 2, and
 * detaching runs the base cleanup, restores the screen orientation and reports 1. The page can
 * swap the button's style, a load failure shows a hint after 500 ms, and any URL the base class
 * does not handle loads normally.
 */
package com.lorlabex.sdk_community;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lorlabex.common.view.KGHintView;
import com.lorlabex.tools.ThreadUtil;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.imgloader.ImgLoader;

public final class KGH5ViewPortraitImpl extends KGH5View {

    /**
     * Created in initCloseView, which the base constructor calls. The field has no initializer, so
     * the value survives when this class's own initialization runs afterwards; adding one would
     * reset it to null.
     */
    private ImageView iv_close;
    /**
     * Last mode applied by changeCloseMode, used to skip repeats; it is null until the first
     * change.
     */
    private String lastMode;

    public KGH5ViewPortraitImpl(Activity activity, String url) {
        super(activity, url);
    }

    @Override
    public float calculateScale() {
        // Scale relative to a 1280 by 720 design size via UIUtil. It runs during the base
        // constructor, before this class's fields are initialized.
        return UIUtil.calculateScale(new int[]{1280, 720});
    }

    @Override
    public float realSizeF(float size) {
        return SCALE * size;
    }

    @Override
    protected void setParentContainerBackground() {
        setBackgroundColor(Color.WHITE);
    }

    @Override
    protected void onAttached() {
        super.onAttached();
        Util.forceVerticalScreen();
        super.callbackSetOrientation(2);
    }

    @Override
    protected void onDetached() {
        super.onDetached();
        Util.restoreScreenOrientation();
        super.callbackSetOrientation(1);
    }

    @Override
    protected void initCloseView(Context context, int deviceSafeHeight) {
        iv_close = new ImageView(context);
        iv_close.setScaleType(ImageView.ScaleType.FIT_XY);
        // A square of 35 units, with a top margin of 27 units plus the safe offset and a right
        // margin of 21 units. With SCALE 1.5 and an offset of 40, the button is 52 px square, 80
        // px from the top and 31 px from the right.
        int close_height = realSize(35);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(close_height, close_height);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.setMargins(0, realSize(27) + deviceSafeHeight, realSize(21), 0);
        addView(iv_close, layoutParams);
        ImgLoader.load("android_asset://kg-community/sdk__web_portrait_dark_close.png").skipMemoryCache().size(close_height).asBitmap()
                .into(iv_close);
        iv_close.setOnClickListener(view -> closeCurrentWindow());
    }

    /**
     * Shown 500 ms later on the UI thread in the community view's window group; both the confirm
     * and close buttons just close the hint.
     */
    @Override
    protected void loadFailedHintView() {
        // 延迟弹出加载失败提示
        ThreadUtil.runOnUI(() -> KGHintView.create()
                .setWindowGroupId(KGCommunity.GROUP_VIEW_ID).setWindowId(KGHintView.class.getName())
                .setTitleText(UIUtil.getString(getContext(), "kg_community__note"))
                .setFirstBtnBackground("android_asset://kg-common-view/sdk__pop_btn_3.png")
                .setFirstBtnText(UIUtil.getString(getContext(), "kg_community__confirm"))
                .setMessage(UIUtil.getString(getContext(), "kg_community__load_failed"))
                .setMessageGravity(Gravity.CENTER)
                .setFirstBtnClickListener((view, param) -> view.closeCurrentWindow())
                .setCloseBtnClickListener((view, param) -> view.closeCurrentWindow())
                .show(), 500);
    }

    @Override
    protected boolean overrideUrlLoading(WebView view, Uri uri, String url, String path) {
        // No extra hooks: returning false lets the WebView load any URL the base class did not
        // consume.
        return false;
    }

    /**
     * 动态修改关闭按钮样式
     *
     * @param mode hide：隐藏当前关闭按钮
     *             show：展示默认按钮
     *             dark：展示黑暗主题
     *             light：展示明亮主题
     */
    @Override
    protected void changeCloseMode(String mode) {
        // mode为空或与上次相同时不处理
        if (TextUtils.isEmpty(mode) || mode.equals(lastMode)) { return; }
        // Any other value changes nothing but is still recorded in lastMode. For example, dark
        // followed by dark is applied once, while dark followed by show keeps the dark image and
        // only makes it visible.
        switch (mode) {
            case "hide":
                iv_close.setVisibility(View.GONE);
                break;
            case "show":
                iv_close.setVisibility(View.VISIBLE);
                break;
            case "dark":
                iv_close.setVisibility(View.VISIBLE);
                ImgLoader.load("android_asset://kg-community/sdk__web_portrait_dark_close.png").into(iv_close);
                break;
            case "light":
                iv_close.setVisibility(View.VISIBLE);
                ImgLoader.load("android_asset://kg-community/sdk__web_portrait_light_close.png").into(iv_close);
                break;
        }
        lastMode = mode;
    }

    @Override
    protected void hideCloseView() {
    }
}
