/*
 * Builds a free-gift box widget from stacked children: a square background image, a centered icon
 * with a sparkle animation over it, and a caption strip with auto-fitted text. Every size is scale
 * times KGGiftStore.realSize. The constructor lays out the children and loads the fixed images
 * from FreeGiftBoxData. showOrUpdateUI must then be called to show the view and pick the icon and
 * caption for a status. Clicks on the icon are passed to the listener kept by the overridden
 * setOnClickListener, and FreeGiftBoxData holds the image keys, texts and text color through
 * chained setters.
 */
package com.lorlabex.giftstore.impl.views;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlabex.giftstore.KGGiftStore;
import com.lorlabex.giftstore.animation.AnimationUtil;
import com.lorlabex.giftstore.utils.ImgToUrl;
import com.lorlabex.giftstore.utils.TypefaceManager;
import com.lorlabex.tools.TvUtil;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.VTools;
import com.lorlabex.tools.imgloader.ImgLoader;
import com.lorlabex.tools.imgloader.transgorm.TransformTo9Patch;

public class FreeGiftBoxView extends RelativeLayout implements View.OnClickListener {
    /**
     * Multiplier applied on top of KGGiftStore.realSize by realSizeSelf and realSizeFSelf; 1 keeps
     * the base sizes.
     */
    private float scale = 1.0f;
    private final int mIconSize;
    private final int mBgHeight;
    private final int mBgWidth;
    private FreeGiftBoxData mBoxData;
    private ObjectAnimator objectAnimator;

    private final ImageView ivFreeBg;
    private final ImageView ivFree;
    private final ImageView ivFreeSpe;
    private final ImageView iv_receive_bg;
    private final TextView tv_receive;
    private int freeStatus;

    public FreeGiftBoxView(Context context, FreeGiftBoxData data) {
        this(context, data, 1f);
    }

    public FreeGiftBoxView(Context context, FreeGiftBoxData data, float scale) {
        super(context);
        this.scale = scale;
        // scale is assigned first because realSizeSelf reads it, and these sizes must exist before
        // any child's layout params are built.
        mIconSize = realSizeSelf(67f);
        mBgHeight = realSizeSelf(85f);
        mBgWidth = realSizeSelf(120f);

        mBoxData = data;

        Typeface typeface = TypefaceManager.getCalistBFont();

        ivFreeBg = new ImageView(getContext());
        ivFreeBg.setId(VTools.getId());
        ivFreeBg.setScaleType(ImageView.ScaleType.FIT_XY);
        // The background is square, using mBgHeight for both sides; mBgWidth is used only by the
        // caption strip.
        LayoutParams ivFreeBgLayParams = new LayoutParams(mBgHeight, mBgHeight);
        ivFreeBgLayParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        ivFreeBgLayParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        addView(ivFreeBg, ivFreeBgLayParams);
        ImgLoader.load(ImgToUrl.keyToUrl(mBoxData.mBg))
                .setCustomKey(mBoxData.mBg)
                .size(ivFreeBgLayParams.width, ivFreeBgLayParams.height)
                .into(ivFreeBg);


        // Centers the icon vertically inside the background; if realSize returned its input
        // unchanged, (85 - 67) / 2 gives a top margin of 9.
        int freePadding = (mBgHeight - mIconSize) / 2;
        ivFree = new ImageView(getContext());
        ivFree.setScaleType(ImageView.ScaleType.FIT_XY);
        LayoutParams ivFreeLayParams = new LayoutParams(mIconSize, mIconSize);
        ivFreeLayParams.topMargin = freePadding;
        ivFreeLayParams.addRule(RelativeLayout.ALIGN_TOP, ivFreeBg.getId());
        ivFreeLayParams.addRule(CENTER_HORIZONTAL);
        ivFree.setLayoutParams(ivFreeLayParams);
        addView(ivFree, ivFreeLayParams);
        // Only the icon takes clicks; they reach onClick below and from there the external
        // listener.
        ivFree.setOnClickListener(this);

        ivFreeSpe = new ImageView(getContext());
        ivFreeSpe.setScaleType(ImageView.ScaleType.FIT_XY);
        // The sparkle overlay is 10 scaled units wider than the background and right-aligned to
        // it, so it sticks out on the left side.
        LayoutParams ivFreeSpeLayParams = new LayoutParams(mBgHeight + realSizeSelf(10f), mBgHeight);
        ivFreeSpeLayParams.addRule(RelativeLayout.ALIGN_TOP, ivFreeBg.getId());
        ivFreeSpeLayParams.addRule(RelativeLayout.ALIGN_RIGHT, ivFreeBg.getId());
        addView(ivFreeSpe, ivFreeSpeLayParams);
        ivFreeSpe.setImageDrawable(UIUtil.getDrawable(getContext(), "kg_sdk_giftstore__comp"));
        // The cast requires the named drawable resource to be an AnimationDrawable, otherwise a
        // ClassCastException is thrown here. The animation starts once and showOrUpdateUI only
        // toggles its visibility.
        AnimationDrawable sparkle = (AnimationDrawable) ivFreeSpe.getDrawable();
        sparkle.start();

        iv_receive_bg = new ImageView(getContext());
        iv_receive_bg.setId(VTools.getId());
        iv_receive_bg.setScaleType(ImageView.ScaleType.FIT_XY);
        LayoutParams receiveBgLp = new LayoutParams(mBgWidth, realSizeSelf(24));
        receiveBgLp.addRule(RelativeLayout.ALIGN_BOTTOM, ivFreeBg.getId());
        receiveBgLp.addRule(ALIGN_PARENT_RIGHT);
        addView(iv_receive_bg, receiveBgLp);

        // Turns the strip image into a nine-patch whose stretch area is one pixel at the middle of
        // each axis, so the edges keep their shape at mBgWidth by 24; for a width of 40, half is
        // 20 and the stretch divs are {20, 21}.
        ImgLoader.load(ImgToUrl.keyToUrl(mBoxData.mFreeTxtBg))
                .setCustomKey(mBoxData.mFreeTxtBg)
                .transformDrawable(new TransformTo9Patch(KGGiftStore.SCALE) {
                    @Override
                    public int[] getDivX(int width) {
                        int half = width / 2;
                        return new int[]{half, half + 1};
                    }

                    @Override
                    public int[] getDivY(int height) {
                        int half = height / 2;
                        return new int[]{half, half + 1};
                    }
                })
                .size(receiveBgLp.width, receiveBgLp.height)
                .into(iv_receive_bg);

        // No text size or text is set here; showOrUpdateUI sets both on each call.
        tv_receive = new TextView(getContext());
        tv_receive.setTypeface(typeface);
        tv_receive.setSingleLine();
        tv_receive.setIncludeFontPadding(false);
        tv_receive.setGravity(Gravity.CENTER);
        tv_receive.setTextColor(mBoxData.mFreeTexColor);
        // Same size and anchor as the strip background, so the centered text sits exactly over it.
        LayoutParams receiveLp = new LayoutParams(mBgWidth, realSizeSelf(24));
        receiveLp.addRule(RelativeLayout.ALIGN_TOP, iv_receive_bg.getId());
        receiveLp.addRule(RelativeLayout.ALIGN_RIGHT, iv_receive_bg.getId());
        tv_receive.setLayoutParams(receiveLp);
        addView(tv_receive, receiveLp);
    }


    /**
     * Status 0 hides the view with INVISIBLE, so it keeps its layout space. Status 2 uses index 0
     * of the image and text arrays, hides the sparkle and ends the shake. Any other value uses
     * index 1, shows the sparkle and starts the shake, so both arrays need at least two entries.
     */
    public void showOrUpdateUI(int freeStatus) {
        this.freeStatus = freeStatus;
        if (freeStatus == 0) {
            setVisibility(INVISIBLE);
        } else {
            setVisibility(VISIBLE);
            String freeImg;
            String freeTex;
            if (freeStatus == 2) {
                freeImg = mBoxData.mFreeImgs[0];
                freeTex = mBoxData.mFreeTexs[0];
                ivFreeSpe.setVisibility(INVISIBLE);
                if (objectAnimator != null) {
                    objectAnimator.end();
                }
            } else {
                freeImg = mBoxData.mFreeImgs[1];
                freeTex = mBoxData.mFreeTexs[1];
                ivFreeSpe.setVisibility(VISIBLE);
                // Starts a new shake only when none is running, so repeated calls do not stack
                // animators on the icon.
                if (objectAnimator == null || !objectAnimator.isRunning()) {
                    objectAnimator = AnimationUtil.startShakeByPropertyAnim(ivFree, 1, 1, 5f, 3000);
                }
            }

            // A bundled asset shown while the icon loads and if loading fails.
            String placeHolderUri = "android_asset://kg-gift-store/sdk__def_free_box.png";

            ImgLoader.load(ImgToUrl.keyToUrl(freeImg))
                    .setCustomKey(freeImg)
                    .placeholder(placeHolderUri)
                    .error(placeHolderUri)
                    .size(ivFree.getLayoutParams().width, ivFree.getLayoutParams().height)
                    .into(ivFree);

            // Sets the base size of 18 scaled units on every call before fitting, so the fit for
            // each caption starts from the same size.
            tv_receive.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSizeFSelf(18f));
            TvUtil.autoFitText(tv_receive, freeTex, tv_receive.getLayoutParams().width, tv_receive.getLayoutParams().height);
        }
    }


    /**
     * Receives clicks from the icon and passes that view to the stored listener; without one the
     * click is dropped.
     */
    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onClick(v);
        }
    }

    private OnClickListener listener;

    /**
     * Overridden so a listener given to this layout is stored for icon clicks rather than
     * registered on the layout itself.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        listener = l;
    }


    /**
     * The cast to int truncates the scaled size toward zero.
     */
    private int realSizeSelf(float originalSize) {
        return (int) (scale * KGGiftStore.realSize(originalSize));
    }

    private int realSizeFSelf(float originalSize) {
        return (int) (scale * KGGiftStore.realSizeF(originalSize));
    }

    /**
     * Setters return this for chaining. mFreeImgs and mFreeTexs are read at index 0 for status 2
     * and index 1 for any other nonzero status.
     */
    public static class FreeGiftBoxData {
        private String mBg;
        private String mFreeTxtBg;
        private String[] mFreeImgs;
        private String[] mFreeTexs;
        private int mFreeTexColor;

        public FreeGiftBoxData setmFreeTxtBg(String mFreeTxtBg) {
            this.mFreeTxtBg = mFreeTxtBg;
            return this;
        }

        public FreeGiftBoxData setmBg(String mBg) {
            this.mBg = mBg;
            return this;
        }

        public FreeGiftBoxData setmFreeImgs(String[] mFreeImgs) {
            this.mFreeImgs = mFreeImgs;
            return this;
        }

        public FreeGiftBoxData setmFreeTexs(String[] mFreeTexs) {
            this.mFreeTexs = mFreeTexs;
            return this;
        }

        public FreeGiftBoxData setmFreeTexColor(int mFreeTexColor) {
            this.mFreeTexColor = mFreeTexColor;
            return this;
        }
    }
}
