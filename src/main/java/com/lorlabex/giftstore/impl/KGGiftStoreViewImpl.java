/*
 * Builds and drives a gift store window. It has a title bar with a close button and a gold count,
 * a left column of tabs, and a right area. The right area shows either a horizontal list of gift
 * package chains (windowType 1) or an activity view (windowType 2), with empty, error and loading
 * layers on top. The base class calls the create and init hooks to build the views;
 * layoutViewAndUpdateData then picks the current tab from the shared KGConfig (tabInfos,
 * currentTabIndex) and fills the right area. Clicks from tabs, list holders and activity views
 * arrive through the listener callbacks and share one 400 ms throttle; they switch tabs, flip a
 * chain card, step through packages, or build PayParams for startBuy. While attached, a one-second
 * task refreshes the list, and detaching reports the positions seen through BiUtil.
 */
package com.lorlabex.giftstore.impl;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorlabex.common.view.KGLoadingView;
import com.lorlabex.giftstore.KGConfig;
import com.lorlabex.giftstore.KGGiftStore;
import com.lorlabex.giftstore.R;
import com.lorlabex.giftstore.data.ActivityTabInfo;
import com.lorlabex.giftstore.data.ActivityTask;
import com.lorlabex.giftstore.data.FreeGroupData;
import com.lorlabex.giftstore.data.GiftPkgChainInfo;
import com.lorlabex.giftstore.data.GiftPkgInfo;
import com.lorlabex.giftstore.data.PayParams;
import com.lorlabex.giftstore.data.TabInfo;
import com.lorlabex.giftstore.impl.adapter.ActivityBuyNSendMGiftPkgHolder;
import com.lorlabex.giftstore.impl.adapter.BigGiftPkgHolder;
import com.lorlabex.giftstore.impl.adapter.LeftTabAdapter;
import com.lorlabex.giftstore.impl.adapter.LeftTabHolder;
import com.lorlabex.giftstore.impl.adapter.RightGiftPkgAdapter;
import com.lorlabex.giftstore.impl.adapter.SmallGiftPkgHolder;
import com.lorlabex.giftstore.impl.views.ActivityAccumulatedSpendNViewImpl;
import com.lorlabex.giftstore.impl.views.ActivitySingleBuyNSendMViewImpl;
import com.lorlabex.giftstore.impl.views.ActivitySingleGiftPkgViewImpl;
import com.lorlabex.giftstore.interfaces.IStartBuy;
import com.lorlabex.giftstore.utils.BiUtil;
import com.lorlabex.giftstore.utils.KGHelper;
import com.lorlabex.giftstore.utils.TypefaceManager;
import com.lorlabex.giftstore.views.KGActivityView;
import com.lorlabex.giftstore.views.KGGiftStoreView;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.TvUtil;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.VTools;
import com.lorlabex.tools.imgloader.ImgLoader;
import com.lorlabex.tools.imgloader.transgorm.TransformTo9Patch;
import com.lorlabex.tools.widget.IToast;
import com.lorlabex.tools.widget.recyclerview.KGHolder;
import com.lorlabex.tools.widget.recyclerview.OnItemClickListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class KGGiftStoreViewImpl extends KGGiftStoreView implements OnItemClickListener, KGActivityView.OnMaxItemPositionChangedListener, KGActivityView.OnActivityViewClickListener {

    /**
     * Built lazily on the first showErrorView(true); being non-null also marks that the whole
     * error layout (icon, text, retry button) already exists.
     */
    private TextView tv_error_text;

    /**
     * Fixed 140x26 scaled box to the left of the close button; updateGoldCount fills and fits its
     * text.
     */
    private TextView tv_gold_count;
    /**
     * Sits behind the tab column at the same width; hidden when there are fewer than two tabs.
     */
    private ImageView iv_left_parent_bg;

    /**
     * Normally created in initMainView inside rl_left_parent; createLeftTabs builds one of its own
     * only when this is still null.
     */
    private RecyclerView rv_tabs;
    /**
     * Created lazily the first time a chain tab is shown, then reused for every later chain tab.
     */
    public RecyclerView rv_gift_pkg_chain;

    private LeftTabAdapter leftAdapter;
    private RightGiftPkgAdapter rightGiftPkgAdapter;
    /**
     * Horizontal manager of the chain list, read for first and last visible positions; null until
     * the chain list exists.
     */
    private LinearLayoutManager llm_gift_pkg_chain;

    /**
     * Both layers fill the whole view and are shown in exchange for ll_content, never together
     * with it.
     */
    private RelativeLayout rl_empty;
    private RelativeLayout rl_error;

    /**
     * The code treats child 0 of rl_right_parent as the main content (the chain list or one
     * KGActivityView) and checks its identity before reusing it.
     */
    private RelativeLayout rl_left_parent, rl_right_parent;
    /**
     * Horizontal row below the title bar: the left tab column followed by the right content.
     */
    private LinearLayout ll_content;

    private KGLoadingView kg_loading;
    /**
     * Pair {windowId, groupId} of the one chain card now turned to its description side, or null
     * when every card shows its front.
     */
    private String[] showGiftPkgChainDescInfo;
    private TextView tv_empty_hint;

    /**
     * 加载框隐藏
     */
    public void hideLoading() {
        // showErrorView calls this first, so switching between the error and content states always
        // clears the spinner.
        kg_loading.setVisibility(View.GONE);
    }

    /**
     * 更新金币数量
     */
    public void updateGoldCount() {
        // Posted to the view's queue, so the label is refit on the UI thread after the current
        // work, for example right after createTitleBarLast adds it.
        post(new Runnable() {
            @Override
            public void run() {
                ViewGroup.LayoutParams layoutParams = tv_gold_count.getLayoutParams();
                TextPaint textPaint = tv_gold_count.getPaint();
                // Resets the paint to the base size of 22 scaled units before fitting, so each
                // refresh starts from the same size.
                textPaint.setTextSize(KGGiftStore.realSizeF(22));
                // Fits the current gold string into the fixed width and height given to the label
                // in createTitleBarLast.
                TvUtil.autoFitText(tv_gold_count, KGGiftStore.get().getConfig().gold(), layoutParams.width, layoutParams.height);
            }
        });
    }

    public void notifyLeftTabUI() {
        // Skipped when there is no adapter yet or the view is detached.
        if (leftAdapter != null && !isDetached()) leftAdapter.notifyDataSetChanged();
    }

    public KGGiftStoreViewImpl(float scale) {
        // With no window id, mLastWindowId stays null and findCurrentTabIndex falls back to the
        // default tab.
        super(scale);
        // Lets children draw outside this view's bounds.
        setClipChildren(false);
    }

    public KGGiftStoreViewImpl(float scale, String lastWindowId) {
        super(scale);
        // Remembered id of the tab to reselect; findCurrentTabIndex searches tabInfos for it.
        mLastWindowId = lastWindowId;
    }

    @Override
    protected void onAttached() {
        // Runs one refresh at once; the task then reposts itself every second while isDetached()
        // reports false.
        delayUpdateTask.run();
        // Starts counting the furthest item seen afresh for this attach.
        maxVisibleItemPosition = 0;
        super.onAttached();
        // checkIsNeedRequestInit also clears hasDataChanged, so one change causes only one reload
        // request.
        if (checkIsNeedRequestInit()) {
            showLoading();
            KGGiftStore.get().requestInit(false, "event");
        }
    }

    @Override
    protected void onDetached() {
        // Sends the seen and visible range BI for the tab still current, before the refresh loop
        // stops and the views go away.
        List<TabInfo> tabInfoList = KGGiftStore.get().getConfig().tabInfos();
        if (tabInfoList.size() > 0) {
            // Relies on currentTabIndex being a valid index whenever the list is non-empty.
            TabInfo tabInfo = tabInfoList.get(KGGiftStore.get().getConfig().currentTabIndex);
            BiUtil.get().beforeSeenGiftPkgChainNoOptional(tabInfo, maxVisibleItemPosition, actionFrom);
            biCurrentShowGiftPkgChain(tabInfo);
        }
        // Stops the one-second loop; the task also checks isDetached() before reposting.
        removeCallbacks(delayUpdateTask);
        super.onDetached();
        // Passing false turns any open description card back to its front in the data only, with
        // no adapter refresh, since the view is leaving.
        cancelShowGiftPkgChainDesc(false);
    }

    @Override
    public void createTitleBarFirst(int width, int height) {
        // Same width as the tab column (162 scaled plus the cutout inset), so the background
        // covers exactly the tabs.
        int widthSize = KGGiftStore.realSize(162) + mCutout;
        iv_left_parent_bg = new ImageView(getContext());
        iv_left_parent_bg.setScaleType(ImageView.ScaleType.FIT_XY);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(widthSize, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        addView(iv_left_parent_bg, layoutParams);
        // The stretch divisions are one pixel wide at the middle on both axes, so the image
        // stretches there to fill the column while its edges keep their shape.
        ImgLoader.load("android_asset://kg-gift-store/sdk__left_tabs_bg.png").transformDrawable(new TransformTo9Patch(KGGiftStore.SCALE) {
            @Override
            public int[] getDivX(int w) {
                return new int[]{w / 2, w / 2 + 1};
            }

            @Override
            public int[] getDivY(int h) {
                return new int[]{h / 2, h / 2 + 1};
            }
        }).into(iv_left_parent_bg);
    }

    @Override
    public void createTitleBarLast(int width, int height) {
        Activity activity = KGTools.getActivity();
        ImageView iv_close = new ImageView(activity);
        iv_close.setId(VTools.getId());
        iv_close.setBackground(null);
        iv_close.setScaleType(ImageView.ScaleType.FIT_XY);
        // Part of the cutout that the close image already covers; only a cutout wider than this
        // widens the button.
        int closeInset = KGGiftStore.realSize(36);
        RelativeLayout.LayoutParams layoutParams;
        // Widens the button by the excess cutout. Example with realSize as identity, mCutout 50
        // and inset 36: width 160 + 50 - 36 = 174, height 61.
        if (mCutout > closeInset) {
            layoutParams = new RelativeLayout.LayoutParams(KGGiftStore.realSize(160) + mCutout - closeInset, KGGiftStore.realSize(61));
        } else {
            layoutParams = new RelativeLayout.LayoutParams(KGGiftStore.realSize(160), KGGiftStore.realSize(61));
        }
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        addView(iv_close, layoutParams);
        // Same condition as the width check. The divisions pick only the last pixel column (w-1 to
        // w) across and the full height (0 to h) down, so the extra width repeats the right edge
        // of the image.
        if (mCutout - closeInset > 0) {
            ImgLoader.load("android_asset://kg-gift-store/sdk__close.png").transformDrawable(new TransformTo9Patch(KGGiftStore.SCALE) {
                @Override
                public int[] getDivX(int w) {
                    return new int[]{w - 1, w};
                }

                @Override
                public int[] getDivY(int h) {
                    return new int[]{0, h};
                }
            }).skipMemoryCache().asDrawable().into(iv_close);
        } else {
            // No cutout excess, so the image is loaded at the plain 160 width without stretch
            // divisions.
            ImgLoader.load("android_asset://kg-gift-store/sdk__close.png").skipMemoryCache().into(iv_close);
        }
        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeCurrentWindow();
            }
        });
        // The icon size also sets the label's side padding and the icon's negative left margin
        // below.
        final int goldIconSize = KGGiftStore.realSize(30);
        tv_gold_count = new TextView(activity);
        tv_gold_count.setId(VTools.getId());
        tv_gold_count.setTextColor(Color.rgb(224, 214, 181));
        tv_gold_count.setTextSize(TypedValue.COMPLEX_UNIT_PX, KGGiftStore.realSizeF(22));
        tv_gold_count.setGravity(Gravity.CENTER);
        tv_gold_count.setSingleLine();
        // Half of the 30 px icon overlaps the left edge of the gold label (leftMargin
        // -goldIconSize/2). The padding of goldIconSize/2 keeps the text clear of it.
        tv_gold_count.setPadding(goldIconSize / 2, 0, goldIconSize / 2, 0);
        tv_gold_count.setTypeface(TypefaceManager.getCalistBFont());
        // Placed left of the close button and 15 scaled units from the top, the same top margin
        // the gold icon uses so the two line up.
        RelativeLayout.LayoutParams goldCountLp = new RelativeLayout.LayoutParams(KGGiftStore.realSize(140), KGGiftStore.realSize(26));
        goldCountLp.addRule(RelativeLayout.LEFT_OF, iv_close.getId());
        goldCountLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        goldCountLp.topMargin = KGGiftStore.realSize(15);
        addView(tv_gold_count, goldCountLp);
        ImgLoader.load("android_asset://kg-gift-store/sdk__gold_count_bg.png").transformDrawable(new TransformTo9Patch(KGGiftStore.SCALE) {
            @Override
            public int[] getDivX(int w) {
                return new int[]{w / 2, w / 2 + 1};
            }

            @Override
            public int[] getDivY(int h) {
                return new int[]{h / 2, h / 2 + 1};
            }
        }).asDrawable().skipMemoryCache().into(tv_gold_count);

        ImageView iv_gold_icon = new ImageView(activity);
        iv_gold_icon.setScaleType(ImageView.ScaleType.FIT_XY);
        iv_gold_icon.setBackground(null);
        RelativeLayout.LayoutParams goldIconLp = new RelativeLayout.LayoutParams(goldIconSize, goldIconSize);
        // Aligned to the label's left edge and then moved left by half its size (leftMargin
        // below), so the icon's centre sits on that edge.
        goldIconLp.addRule(RelativeLayout.ALIGN_LEFT, tv_gold_count.getId());
        goldIconLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        goldIconLp.topMargin = KGGiftStore.realSize(15);
        goldIconLp.leftMargin = -goldIconSize / 2;
        addView(iv_gold_icon, goldIconLp);
        // Loaded at the icon's display size.
        ImgLoader.load("android_asset://kg-gift-store/sdk__icon_small_gold.png").size(goldIconSize).skipMemoryCache().into(iv_gold_icon);
        // Needs tv_gold_count to exist, so it can only run after the label has been added above.
        updateGoldCount();
    }

    @Override
    protected void createEmptyAndErrorViewParent(int width, int height) {
        // showEmptyViewIfNeed and showErrorView fill these layers with children lazily and toggle
        // them against ll_content.
        rl_empty = new RelativeLayout(getContext());
        RelativeLayout.LayoutParams emptyLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addView(rl_empty, emptyLp);
        rl_error = new RelativeLayout(getContext());
        RelativeLayout.LayoutParams errorLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addView(rl_error, errorLp);
    }

    @Override
    protected void createContentAreaParent(int width, int height) {
        ll_content = new LinearLayout(KGTools.getActivity());
        ll_content.setOrientation(LinearLayout.HORIZONTAL);
        ll_content.setGravity(Gravity.CENTER_VERTICAL);
        ll_content.setClipChildren(false);
        int marginTop = KGGiftStore.realSize(60);
        // Width is the screen width minus the cutout, and height is what remains below the 60-unit
        // title bar. Example: height 720 and realSize(60) = 60 give 660.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(UIUtil.scWidth() - mCutout, height - marginTop);
        layoutParams.topMargin = marginTop;
        addView(ll_content, layoutParams);
        // Fixed column height (574 scaled). initMainView, the chain list and its adapter read it,
        // so this hook must run before them.
        leftTabHeight = KGGiftStore.realSize(574);
    }

    private int leftTabHeight;

    @Override
    protected void createLeftTabViewParent(int width, int height) {
        rl_left_parent = new RelativeLayout(getContext());
        // WRAP_CONTENT width: the column is as wide as its children, the Space (mCutout) and the
        // tab list.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ll_content.addView(rl_left_parent, layoutParams);
    }

    @Override
    protected void createRightContentParent(int width, int height) {
        rl_right_parent = new RelativeLayout(getContext());
        // Activity views may draw past their bounds; the chain list turns clipping back on in
        // createGiftPkgChainRecyclerViewAndShow.
        rl_right_parent.setClipChildren(false);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ll_content.addView(rl_right_parent, layoutParams);
    }

    private int itemHeight;

    @Override
    protected void initMainView(int width, int height) {
        // Keeps the column at least mCutout wide when rv_tabs is GONE (single tab), so the right
        // content stays clear of the cutout.
        Space space = new Space(getContext());
        RelativeLayout.LayoutParams spaceLp = new RelativeLayout.LayoutParams(mCutout, leftTabHeight);
        spaceLp.addRule(RelativeLayout.CENTER_VERTICAL);
        rl_left_parent.addView(space, spaceLp);

        Activity activity = KGTools.getActivity();
        int leftViewWidth = KGGiftStore.realSize(162) + mCutout;
        final int paddingTB = KGGiftStore.realSize(30);
        // Item width is 155 + cutout; the list is 162 + cutout wide, and the 7-unit difference
        // becomes right padding so items never fill the full column.
        final int realWidth = KGGiftStore.realSize(155) + mCutout;

        rv_tabs = new RecyclerView(activity);
        rv_tabs.setHasFixedSize(true);
        rv_tabs.setItemAnimator(null);
        rv_tabs.setOverScrollMode(View.OVER_SCROLL_NEVER);
        rv_tabs.setLayoutManager(new LinearLayoutManager(activity));
        rv_tabs.setPadding(0, paddingTB, leftViewWidth - realWidth, paddingTB);
        RelativeLayout.LayoutParams layoutParams_rv_tabs = new RelativeLayout.LayoutParams(leftViewWidth, leftTabHeight);
        layoutParams_rv_tabs.addRule(RelativeLayout.CENTER_VERTICAL);
        rl_left_parent.addView(rv_tabs, layoutParams_rv_tabs);

        // Divides the padded height by 6.5 rows. Example with realSize as identity: (574 - 2 * 30)
        // / 6.5 = 514 / 6.5 = 79.07, stored as 79.
        itemHeight = (int) ((leftTabHeight - paddingTB * 2) / 6.5f);
        leftAdapter = new LeftTabAdapter(realWidth, itemHeight, mCutout);
        leftAdapter.setOnItemClickListener(this);
        rv_tabs.setAdapter(leftAdapter);
    }

    /**
     * Black at alpha 127 of 255, roughly half transparent.
     */
    public static int SHADOW_COLOR = Color.argb(127, 0, 0, 0);

    @Override
    protected void initLoading() {
        // Kept inside this view rather than added to the window manager, with a transparent
        // background so the content under it stays visible.
        kg_loading = KGLoadingView.create(KGGiftStore.SCALE);
        kg_loading.setIsAddToWindowManager(false);
        kg_loading.setBackgroundColor(Color.TRANSPARENT);
        addView(kg_loading, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * 显示加载框
     */
    public void showLoading() {
        kg_loading.setVisibility(View.VISIBLE);
    }

    /**
     * windowId of the tab to reselect after data reloads; setLastWindowId rewrites it after every
     * layout and tab switch.
     */
    private String mLastWindowId;

    public KGGiftStoreViewImpl(float scale, String goToType, String windowKey) {
        super(scale);
        // windowKey holds the window_key of the tab to open (or its activity id); the tab is
        // found by its windowId.
        for (TabInfo tab : KGGiftStore.get().getConfig().tabInfos()) {
            if (windowKey != null && (windowKey.equals(tab.windowKey)
                    || tab instanceof ActivityTabInfo && windowKey.equals(((ActivityTabInfo) tab).activityId))) mLastWindowId = tab.windowId;
        }
    }

    @Override
    public void layoutViewAndUpdateData(boolean openDefaultTab, String openSource) {
        // Order matters: error off (which also hides loading), then the empty check, then the
        // layout by tab count.
        setWindowTitle();
        showErrorView(false);
        showEmptyViewIfNeed();

        List<TabInfo> tabInfoList = KGGiftStore.get().getConfig().tabInfos();
        int tabInfoListSize = tabInfoList.size();
        // No tabs: both columns and the tab background are hidden, and showEmptyViewIfNeed has
        // already shown the empty layer.
        if (tabInfoListSize == 0) {
            setLastWindowId();
            rl_left_parent.setVisibility(View.GONE);
            iv_left_parent_bg.setVisibility(View.GONE);
            rl_right_parent.setVisibility(View.GONE);
        } else if (tabInfoListSize == 1) {
            findCurrentTabIndex();
            setCurrentTabSelected();
            // Runs after findCurrentTabIndex, so the remembered id matches the index just chosen.
            setLastWindowId();
            rv_tabs.setVisibility(View.GONE);
            rl_left_parent.setVisibility(View.VISIBLE);
            iv_left_parent_bg.setVisibility(View.GONE);
            rl_right_parent.setVisibility(View.VISIBLE);
            handleSwitchLayout(true);
        } else {
            findCurrentTabIndex();
            setCurrentTabSelected();
            setLastWindowId();
            // rv_tabs normally exists from initMainView, so this usually only makes it visible.
            createLeftTabs();

            rv_tabs.setVisibility(View.VISIBLE);
            leftAdapter.updateAllData(tabInfoList);
            leftAdapter.notifyDataSetChanged();
            rl_left_parent.setVisibility(View.VISIBLE);
            iv_left_parent_bg.setVisibility(View.VISIBLE);
            rl_right_parent.setVisibility(View.VISIBLE);
            handleSwitchLayout(false);
        }

        // The scroll target is the config's default tab index, while the selection came from
        // findCurrentTabIndex; the open-tab BI reports the selected tab.
        if (openDefaultTab) {
            scrollTabPosition(rv_tabs.getLayoutManager(), KGGiftStore.get().getConfig().getDefTabIndex());
            initOpenTabWindowBI();
        }
    }

    private void scrollTabPosition(RecyclerView.LayoutManager layoutManager, int currentPosition) {
        // Offset 0 puts the tab at the top of the list. A manager of another type, or any other
        // exception, is only logged, never thrown.
        try {
            ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(currentPosition, 0);
        } catch (Exception e) {
            KGLog.e(KGGiftStore._TAG, "[scrollTabPosition]", e);
        }
    }

    /**
     * 查找currentTabIndex
     */
    private void findCurrentTabIndex() {
        KGConfig config = KGGiftStore.get().getConfig();

        List<TabInfo> tabInfoList = config.tabInfos();
        // Searches from the end, so if two tabs share a windowId the later one is chosen.
        if (!TextUtils.isEmpty(mLastWindowId)) {
            TabInfo findTabInfo = null;
            for (int i = tabInfoList.size() - 1; i >= 0; i--) {
                if (tabInfoList.get(i).windowId.equals(mLastWindowId)) {
                    config.currentTabIndex = i;
                    findTabInfo = tabInfoList.get(i);
                    break;
                }
            }
            // The remembered tab no longer exists after a reload: fall back to the default tab and
            // tell the user the data was refreshed.
            if (findTabInfo == null) {
                config.initDefaultTabIndex();
                showToastIfCurrentWindowChanged();
            }
        } else {
            // Nothing remembered: the default tab is used with no toast.
            config.initDefaultTabIndex();
        }
    }

    /**
     * 设置当前窗口为选中状态
     */
    private void setCurrentTabSelected() {
        KGConfig config = KGGiftStore.get().getConfig();
        // Callers reach this only after checking there is at least one tab; currentTabIndex must
        // index into tabInfos.
        TabInfo tabInfo = config.tabInfos().get(config.currentTabIndex);
        tabInfo.isCurrent = true;
    }

    private void handleSwitchLayout(boolean onlyOneIndex) {
        KGConfig config = KGGiftStore.get().getConfig();
        TabInfo tabInfo = config.tabInfos().get(config.currentTabIndex);
        // Marks the tab read through the base class before its content is shown.
        super.requestSetGiftPkgChainRead(tabInfo);
        int windowType = tabInfo.windowType;
        if (windowType == 1) {//礼包链
            createGiftPkgChainRecyclerViewAndShow();
            rightGiftPkgAdapter.updateAllData(tabInfo.giftPkgChainInfos);
            rightGiftPkgAdapter.notifyDataSetChanged();
            // Posted so the last visible position is read after the list has laid out the new
            // data; before layout it would not reflect what is on screen.
            rv_gift_pkg_chain.post(new Runnable() {
                @Override
                public void run() {
                    int position = llm_gift_pkg_chain.findLastVisibleItemPosition();
                    if (position > maxVisibleItemPosition) {
                        maxVisibleItemPosition = position;
                    }
                }
            });
        } else if (windowType == 2) {//活动
            ActivityTabInfo activityTab = (ActivityTabInfo) tabInfo;
            // The single-tab flag is passed on as updateData to createActivityTypeViewAndShow.
            createActivityTypeViewAndShow(activityTab, onlyOneIndex);
        }
    }

    private void initOpenTabWindowBI() {
        List<TabInfo> tabInfoList = KGGiftStore.get().getConfig().tabInfos();
        if (!tabInfoList.isEmpty()) {
            // Sends the tab-switch BI for the current tab, flagged as opened; nothing is sent when
            // there are no tabs.
            BiUtil.get().switchTabWindow(tabInfoList.get(KGGiftStore.get().getConfig().currentTabIndex), true);
        }
    }

    /**
     * Shared by every click handler: a click within 400 ms of the last accepted one, from any
     * source, is dropped. Example: accepted at 1000 ms, ignored at 1300 ms, accepted at 1400 ms.
     */
    private long lastClickTime;

    @Override
    public void loadErrorView() {
        showErrorView(true);
    }

    @Override
    public void notifyUIDataChanged() {
        List<TabInfo> tabInfoList = KGGiftStore.get().getConfig().tabInfos();
        // Reselects the tab by its remembered windowId, since the tab list may have changed.
        findCurrentTabIndex();
        if (KGGiftStore.get().getConfig().currentTabIndex < tabInfoList.size()) {
            TabInfo tabInfo = tabInfoList.get(KGGiftStore.get().getConfig().currentTabIndex);
            if (tabInfo.windowType == 1) {
                // rightGiftPkgAdapter exists here because a chain tab being current means the
                // chain list has already been built.
                rightGiftPkgAdapter.notifyDataSetChanged();
            } else if (tabInfo.windowType == 2) {
                // An existing activity view is only given the new data here; the view is not
                // replaced even if its kind no longer matches.
                View view = rl_right_parent.getChildAt(0);
                if (view instanceof KGActivityView) {
                    KGActivityView activityView = (KGActivityView) view;
                    ActivityTabInfo activityTabInfo = (ActivityTabInfo) tabInfo;
                    activityView.updateData(activityTabInfo);
                    activityView.updateUI();
                }
            }
        } else {
            // The index is past the end of the new list, so the window is closed.
            closeCurrentWindow();
        }
    }

    @Override
    public void onClick(View clickView, View view, int pos) {//KGActivityView内部Item标题点击事件
        long nowTime = SystemClock.elapsedRealtime();
        if (nowTime - lastClickTime < 400L) {
            return;
        }
        lastClickTime = nowTime;
        // Only activity views send this event, and one is shown only for an activity tab, so
        // currentActivityTab can cast safely here.
        onActivityViewClick(this, currentActivityTab(), actionFrom, clickView, view, pos);
    }

    /** A tap on an activity page of tabInfo (price, free box) starts its purchase; the activity popups use it too. */
    public static void onActivityViewClick(IStartBuy buyer, ActivityTabInfo tabInfo, String actionFrom, View clickView, View view, int pos) {
        if (clickView instanceof ActivitySingleGiftPkgViewImpl) {
            ActivitySingleGiftPkgViewImpl singleGiftPkgView = (ActivitySingleGiftPkgViewImpl) clickView;
            handleSingleGiftPkgActivity(buyer, tabInfo, actionFrom, singleGiftPkgView, view, pos);
        } else if (clickView instanceof ActivityAccumulatedSpendNViewImpl) {
            ActivityAccumulatedSpendNViewImpl accumulatedSpendNView = (ActivityAccumulatedSpendNViewImpl) clickView;
            handleAccumulatedGiftFreePkgEvent(buyer, tabInfo, actionFrom, accumulatedSpendNView, view, pos);
        } else if (clickView instanceof ActivitySingleBuyNSendMViewImpl) {
            ActivitySingleBuyNSendMViewImpl buyNSendMView = (ActivitySingleBuyNSendMViewImpl) clickView;
            handleSingleBuyNSendMActivity(buyer, tabInfo, actionFrom, buyNSendMView, view, pos);
        }
    }

    private ActivityTabInfo currentActivityTab() {
        KGConfig config = KGGiftStore.get().getConfig();
        // Throws ClassCastException if the current tab is not an ActivityTabInfo; only clicks from
        // activity views call this.
        return (ActivityTabInfo) config.tabInfos().get(config.currentTabIndex);
    }

    @Override
    public void onClick(Object clickView, View view, int pos, int type) {//KGActivityView内部子Item点击事件
        long nowTime = SystemClock.elapsedRealtime();
        if (nowTime - lastClickTime < 400L) {
            return;
        }
        lastClickTime = nowTime;
        // Only the accumulated-spend view has sub-item events; the type argument is passed on to
        // decide between buying a task and recharging.
        if (clickView instanceof ActivityAccumulatedSpendNViewImpl) {
            ActivityAccumulatedSpendNViewImpl accumulatedSpendNView = (ActivityAccumulatedSpendNViewImpl) clickView;
            handleAccumulatedGiftPkgEvent(this, currentActivityTab(), actionFrom, accumulatedSpendNView, view, pos, type);
        }
    }

    @Override
    public void onItemClick(KGHolder holder, View view, int position) {
        long nowTime = SystemClock.elapsedRealtime();
        if (nowTime - lastClickTime < 400L) {
            return;
        }
        lastClickTime = nowTime;
        // Left tab holders switch tabs; big and small chain holders act on the current chain tab;
        // buy-N-send-M holders come from an activity view's list.
        if (holder instanceof LeftTabHolder) {
            handleLeftTabItemClickEvent((LeftTabHolder) holder, view, position);
        } else if (holder instanceof BigGiftPkgHolder) {
            handleBigGiftPkgItemClickEvent((BigGiftPkgHolder) holder, view, position);
        } else if (holder instanceof SmallGiftPkgHolder) {
            handleSmallGiftPkgItemClickEvent((SmallGiftPkgHolder) holder, view, position);
        } else if (holder instanceof ActivityBuyNSendMGiftPkgHolder) {
            handleActivityGiftPkgItemEvent(this, currentActivityTab(), actionFrom, (ActivityBuyNSendMGiftPkgHolder) holder, view, position);
        }
    }

    @Override
    public void onMaxItemPositionChanged(int pos) {
        // Keeps only the highest position reported, so scrolling back never lowers it.
        if (pos > maxVisibleItemPosition) maxVisibleItemPosition = pos;
    }

    private void setLastWindowId() {
        KGConfig config = KGGiftStore.get().getConfig();
        // A negative index stores null, so the next findCurrentTabIndex uses the default tab
        // without a toast.
        if (config.currentTabIndex < 0) {
            mLastWindowId = null;
        } else {
            mLastWindowId = config.tabInfos().get(config.currentTabIndex).windowId;
            KGLog.i("[sdk-log]", "[KGGiftStoreViewImpl|setLastWindowId]==> currentTabIndex: ", config.currentTabIndex);
        }
    }

    private boolean checkIsNeedRequestInit() {
        // A pending change flag forces a reload and is cleared at once, so it fires only once.
        if (KGGiftStore.get().getConfig().hasDataChanged) {
            KGGiftStore.get().getConfig().hasDataChanged = false;
            return true;
        }
        // Otherwise a reload is needed when any chain or activity has an end time that is positive
        // and not after the synced server time. Example: endTime 1000 and now 1000 count as
        // expired; endTime 0 never expires.
        long currentTime = KGGiftStore.get().getConfig().syncServerTime();
        List<TabInfo> tabInfoList = KGGiftStore.get().getConfig().tabInfos();
        for (int i = 0; i < tabInfoList.size(); i++) {
            TabInfo tabInfo = tabInfoList.get(i);
            if (tabInfo.windowType == 1) {
                List<GiftPkgChainInfo> giftPkgChainInfos = tabInfo.giftPkgChainInfos;
                for (int j = 0; j < giftPkgChainInfos.size(); j++) {
                    GiftPkgChainInfo chainInfo = giftPkgChainInfos.get(j);
                    if (chainInfo.endTime > 0 && chainInfo.endTime <= currentTime) {
                        return true;
                    }
                }
            } else if (tabInfo.windowType == 2) {
                ActivityTabInfo activityTabInfo = (ActivityTabInfo) tabInfo;
                if (activityTabInfo.endTime > 0 && activityTabInfo.endTime <= currentTime) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Handles a tab tap with the same steps as switchTabInfo, but notifies the adapter of the
     * tapped holder. Tapping the current tab does nothing beyond rewriting the same index.
     */
    private void handleLeftTabItemClickEvent(LeftTabHolder holder, View view, int pos) {
        KGConfig config = KGGiftStore.get().getConfig();
        int lastTabIndex = config.currentTabIndex;
        config.currentTabIndex = pos;
        if (lastTabIndex != pos) {
            List<TabInfo> tabInfoList = config.tabInfos();
            // The old tab is unmarked and redrawn before the new one is marked, so only one tab
            // shows as current.
            TabInfo lastTabInfo = tabInfoList.get(lastTabIndex);
            lastTabInfo.isCurrent = false;
            holder.getAdapter().notifyItemChanged(lastTabIndex);
            TabInfo tabInfo = tabInfoList.get(pos);
            tabInfo.isCurrent = true;
            super.requestSetGiftPkgChainRead(tabInfo);
            holder.getAdapter().notifyItemChanged(pos);
            // Turns any open description card back to its front in the data without redrawing the
            // old list, which is about to be replaced.
            cancelShowGiftPkgChainDesc(false);

            //切换窗口的BI
            //打印已经看过的礼包链
            BiUtil.get().beforeSeenGiftPkgChainNoOptional(tabInfoList.get(lastTabIndex), maxVisibleItemPosition, actionFrom);
            maxVisibleItemPosition = 0;
            //切换窗口
            BiUtil.get().switchTabWindow(tabInfo, true);

            int windowType = tabInfo.windowType;
            if (windowType == 1) {//礼包链
                createGiftPkgChainRecyclerViewAndShow();
                // Scrolls the tab column so the selected tab is in view.
                rv_tabs.smoothScrollToPosition(config.currentTabIndex);
                rightGiftPkgAdapter.updateAllData(tabInfo.giftPkgChainInfos);
                rightGiftPkgAdapter.notifyDataSetChanged();
                // The list briefly goes empty so the posted runnable can put the items back and
                // animate them in as new. Example: a tab with 3 chains gives 3 items, then 0, then
                // 3 again after the post.
                if (rightGiftPkgAdapter.getData().size() > 0) {
                    rightGiftPkgAdapter.updateAllData(null);
                    rightGiftPkgAdapter.notifyDataSetChanged();
                }
                //等待布局完成后刷新RecyclerView的数据
                rv_gift_pkg_chain.post(new Runnable() {
                    @Override
                    public void run() {
                        //播放动画
                        rv_gift_pkg_chain.startLayoutAnimation();
                        rightGiftPkgAdapter.updateAllData(tabInfo.giftPkgChainInfos);
                        rightGiftPkgAdapter.notifyDataSetChanged();
                    }
                });
            } else if (windowType == 2) {//添加活动view
                //删除所有内容
                rl_right_parent.removeAllViews();
                ActivityTabInfo activityTab = (ActivityTabInfo) tabInfo;
                createActivityTypeViewAndShow(activityTab, false);
            }
            setLastWindowId();
            // Runs after the switch in case the new index lies past the end of the list.
            showEmptyViewIfNeed();
        }
    }

    private void handleBigGiftPkgItemClickEvent(BigGiftPkgHolder holder, View view, int pos) {
        KGConfig config = KGGiftStore.get().getConfig();
        TabInfo windowInfo = config.tabInfos().get(config.currentTabIndex);
        // pos indexes the current tab's chains, the same list the right adapter was given.
        GiftPkgChainInfo chainInfo = windowInfo.giftPkgChainInfos.get(pos);
        if (view == holder.iv_desc_back) {//礼包链背面返回
            showGiftPkgChainDescInfo = null;
            chainInfo.isFront = true;
            // PAYLOAD_DESC asks the adapter for a partial rebind of just this card's side, not a
            // full redraw.
            holder.getAdapter().notifyItemChanged(pos, PAYLOAD_DESC);
        } else if (view == holder.v_question_mark) {//点击说明事件
            // Passing true turns the card that was open before back to its front and redraws it,
            // so only one description is open at a time.
            cancelShowGiftPkgChainDesc(true);
            showGiftPkgChainDescInfo = new String[]{windowInfo.windowId, chainInfo.groupId};
            chainInfo.isFront = false;
            // Left edge read before the rebind; a negative value means the card is partly scrolled
            // off the left, so the list scrolls to show it.
            int itemLeft = holder.itemView.getLeft();
            holder.getAdapter().notifyItemChanged(pos, PAYLOAD_DESC);
            if (itemLeft < 0) rv_gift_pkg_chain.smoothScrollToPosition(pos);

        } else if (view == holder.iv_left_arrow) {//点击切换礼包
            // Steps back only while an earlier package exists; at index 0 the tap is ignored.
            if (chainInfo.curGiftPkgIndex - 1 >= 0) {
                chainInfo.curGiftPkgIndex--;
                holder.getAdapter().notifyItemChanged(pos);
            }
        } else if (view == holder.iv_right_arrow) {//点击切换礼包
            // Steps forward only while a later package exists. Example: 3 packages at index 2, and
            // 2 + 1 < 3 is false, so nothing changes.
            if (chainInfo.curGiftPkgIndex + 1 < chainInfo.giftPkgInfos.size()) {
                chainInfo.curGiftPkgIndex++;
                holder.getAdapter().notifyItemChanged(pos);
            }
        } else if (view == holder.rl_price_btn) {//点击支付事件
            // Buys the package the card now shows, passing the chain position and the package
            // index within the chain.
            PayParams payParams = new PayParams();
            payParams.windowInfo(windowInfo).chainInfo(chainInfo).chainIndex(pos)
                    .giftPkgInfo(chainInfo.giftPkgInfos.get(chainInfo.curGiftPkgIndex)).giftPkgIndex(chainInfo.curGiftPkgIndex)
                    .actionFrom(actionFrom);
            super.startBuy(payParams);
        }
    }

    private void handleSmallGiftPkgItemClickEvent(SmallGiftPkgHolder holder, View view, int pos) {
        KGConfig config = KGGiftStore.get().getConfig();
        TabInfo windowInfo = config.tabInfos().get(config.currentTabIndex);
        // Same rules as the big card, but here the description opens from the question mark,
        // closes from iv_reverse_back, and the buy button is tv_price.
        GiftPkgChainInfo chainInfo = windowInfo.giftPkgChainInfos.get(pos);
        if (view == holder.v_question_mark) {//点击说明事件
            cancelShowGiftPkgChainDesc(true);
            showGiftPkgChainDescInfo = new String[]{windowInfo.windowId, chainInfo.groupId};
            chainInfo.isFront = false;
            int itemLeft = holder.itemView.getLeft();
            holder.getAdapter().notifyItemChanged(pos, PAYLOAD_DESC);
            if (itemLeft < 0) rv_gift_pkg_chain.smoothScrollToPosition(pos);
        } else if (view == holder.iv_reverse_back) {//礼包链背面返回
            showGiftPkgChainDescInfo = null;
            chainInfo.isFront = true;
            holder.getAdapter().notifyItemChanged(pos, PAYLOAD_DESC);
        } else if (view == holder.iv_left_arrow) {//点击切换礼包
            if (chainInfo.curGiftPkgIndex - 1 >= 0) {
                chainInfo.curGiftPkgIndex--;
                holder.getAdapter().notifyItemChanged(pos);
            }
        } else if (view == holder.iv_right_arrow) {//点击切换礼包
            if (chainInfo.curGiftPkgIndex + 1 < chainInfo.giftPkgInfos.size()) {
                chainInfo.curGiftPkgIndex++;
                holder.getAdapter().notifyItemChanged(pos);
            }
        } else if (view == holder.tv_price) {//点击支付事件
            PayParams payParams = new PayParams();
            payParams.windowInfo(windowInfo).chainInfo(chainInfo).chainIndex(pos)
                    .giftPkgInfo(chainInfo.giftPkgInfos.get(chainInfo.curGiftPkgIndex)).giftPkgIndex(chainInfo.curGiftPkgIndex)
                    .actionFrom(actionFrom);
            super.startBuy(payParams);
        }
    }

    public static void handleActivityGiftPkgItemEvent(IStartBuy buyer, ActivityTabInfo windowInfo, String actionFrom, ActivityBuyNSendMGiftPkgHolder holder, View view, int pos) {
        // Only the price tap reacts; it buys the chain's current package through the given buyer,
        // not through this view.
        if (view == holder.tv_price) {
            GiftPkgChainInfo chainInfo = windowInfo.giftPkgChainInfos.get(pos);
            PayParams payParams = new PayParams();
            payParams.windowInfo(windowInfo).chainInfo(chainInfo).chainIndex(pos)
                    .giftPkgInfo(chainInfo.giftPkgInfos.get(chainInfo.curGiftPkgIndex)).giftPkgIndex(chainInfo.curGiftPkgIndex)
                    .actionFrom(actionFrom);
            buyer.startBuy(payParams);
        }
    }

    //处理累计付费N获得一个免费礼包的事件
    private static void handleAccumulatedGiftFreePkgEvent(IStartBuy buyer, ActivityTabInfo tabInfo, String actionFrom, ActivityAccumulatedSpendNViewImpl activityView, View view, int pos) {
        if (view == activityView.freeGiftBoxView) {//点击到免费礼包
            // With no free group data the tap is logged and ignored.
            FreeGroupData freeGroupData = tabInfo.freeGroupData;
            if (freeGroupData == null) {
                KGLog.e(KGGiftStore._TAG, "[handleOptionalGiftFreePkgEvent]==> free_group_data为空");
                return;
            }
            // Uses the first package of the free group, so the group must hold at least one.
            GiftPkgInfo giftPkgInfo = freeGroupData.giftPkgInfos.get(0);
            // Wraps that one package in a new single-entry chain, so the purchase flow gets the
            // same shape as a normal chain, with chain and package index 0.
            GiftPkgChainInfo chainInfo = new GiftPkgChainInfo();
            chainInfo.groupId = freeGroupData.getGroupId();
            chainInfo.name = freeGroupData.getName();
            chainInfo.desc = freeGroupData.getDesc();
            chainInfo.giftPkgInfos = new ArrayList<>();
            chainInfo.giftPkgInfos.add(giftPkgInfo);

            PayParams payParams = new PayParams();
            payParams.windowInfo(tabInfo).chainInfo(chainInfo).chainIndex(0)
                    .giftPkgInfo(giftPkgInfo).giftPkgIndex(0).actionFrom(actionFrom);
            buyer.startBuy(payParams);
        }
    }

    //处理累计付费N活动中任务礼包及充值按钮的事件
    public static void handleAccumulatedGiftPkgEvent(IStartBuy buyer, ActivityTabInfo tabInfo, String actionFrom, ActivityAccumulatedSpendNViewImpl activityView, View view, int pos, int type) {
        List<ActivityTask> activityTasks = tabInfo.activityTasks;
        // A null task list is logged and the tap ignored.
        if (activityTasks == null) {
            KGLog.e(KGGiftStore._TAG, "[handleOptionalGiftFreePkgEvent]==> free_group_data为空");
            return;
        }
        // The prop icon, or the buy button with type 1, buys task pos: its converted chain's first
        // package, sent with the task index and the whole task list.
        if (activityView.mPropIconView == view || (activityView.tv_buy == view && type == 1)) {
            ActivityTask activityTask = activityTasks.get(pos);
            GiftPkgChainInfo chainInfo = activityTask.toGiftPkgChainInfo();
            PayParams payParams = new PayParams();
            payParams.windowInfo(tabInfo).chainInfo(chainInfo).chainIndex(pos)
                    .giftPkgInfo(chainInfo.giftPkgInfos.get(0)).giftPkgIndex(0)
                    .activityTaskIndex(pos).activityTask(activityTasks).actionFrom(actionFrom);
            buyer.startBuy(payParams);
        } else if (activityView.tv_buy == view && type == 0) {
            BiUtil.get().gotoToPay(tabInfo, actionFrom);
            new KGHelper().gotoPay();
        }
    }

    //处理单个礼包活动
    private static void handleSingleGiftPkgActivity(IStartBuy buyer, ActivityTabInfo tabInfo, String actionFrom, ActivitySingleGiftPkgViewImpl activityView, View view, int pos) {
        // The activity uses only its first chain. pos picks a package in that chain. Example: pos
        // 2 buys giftPkgInfos.get(2) with chainIndex 0 and giftPkgIndex 2.
        GiftPkgChainInfo chainInfo = tabInfo.giftPkgChainInfos.get(0);
        if (view == activityView.rl_price_parent) {//点击价格
            GiftPkgInfo giftPkgInfo = chainInfo.giftPkgInfos.get(pos);
            PayParams payParams = new PayParams();
            payParams.windowInfo(tabInfo).chainInfo(chainInfo).chainIndex(0)
                    .giftPkgInfo(giftPkgInfo).giftPkgIndex(pos).actionFrom(actionFrom);
            buyer.startBuy(payParams);
        }
    }

    //处理单个buyNSendM礼包活动
    private static void handleSingleBuyNSendMActivity(IStartBuy buyer, ActivityTabInfo tabInfo, String actionFrom, ActivitySingleBuyNSendMViewImpl activityView, View view, int pos) {
        // Same rules as the single-package activity: the first chain only, with pos picking the
        // package.
        GiftPkgChainInfo chainInfo = tabInfo.giftPkgChainInfos.get(0);
        if (view == activityView.rl_price_parent) {//点击价格
            GiftPkgInfo giftPkgInfo = chainInfo.giftPkgInfos.get(pos);
            PayParams payParams = new PayParams();
            payParams.windowInfo(tabInfo).chainInfo(chainInfo).chainIndex(0)
                    .giftPkgInfo(giftPkgInfo).giftPkgIndex(pos).actionFrom(actionFrom);
            buyer.startBuy(payParams);
        }
    }

    //左侧tab
    private void createLeftTabs() {
        // initMainView has normally created the list already, so this usually just shows it.
        if (rv_tabs != null) {
            rv_tabs.setVisibility(View.VISIBLE);
            return;
        }
        Activity activity = KGTools.getActivity();

        int leftViewWidth = KGGiftStore.realSize(162) + mCutout;
        final int paddingTB = KGGiftStore.realSize(30);
        final int realWidth = KGGiftStore.realSize(155) + mCutout;

        rv_tabs = new RecyclerView(activity);
        rv_tabs.setHasFixedSize(true);
        rv_tabs.setItemAnimator(null);
        rv_tabs.setOverScrollMode(View.OVER_SCROLL_NEVER);
        rv_tabs.setLayoutManager(new LinearLayoutManager(activity));
        rv_tabs.setPadding(0, paddingTB, leftViewWidth - realWidth, paddingTB);
        LinearLayout.LayoutParams layoutParams_rv_tabs = new LinearLayout.LayoutParams(leftViewWidth, leftTabHeight);
        // This path inserts the list as the first child of ll_content, with LinearLayout params,
        // rather than into rl_left_parent.
        ll_content.addView(rv_tabs, 0, layoutParams_rv_tabs);

        // Same 6.5-row item height as initMainView.
        int tabItemHeight = (int) ((leftTabHeight - paddingTB * 2) / 6.5f);
        leftAdapter = new LeftTabAdapter(realWidth, tabItemHeight, mCutout);
        leftAdapter.setOnItemClickListener(this);
        rv_tabs.setAdapter(leftAdapter);
    }

    /**
     * Adds a one-line compliance note, 20 scaled units high, centred 3 units above the bottom of
     * the right area; any Throwable is swallowed so the list is still shown.
     */
    private void addGiftTip() {
        try {
            TextView text = new TextView(getContext());
            text.setGravity(Gravity.CENTER);
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, KGGiftStore.realSize(11));
            text.setTextColor(Color.parseColor("#FFFFFF"));
            text.setText(UIUtil.getString(getContext(), "kg_gift_store__compliance_tips"));
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    KGGiftStore.realSize(20));
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            params.bottomMargin = KGGiftStore.realSize(3);
            rl_right_parent.addView(text, params);
        } catch (Throwable t) {

        }
    }

    private void createGiftPkgChainRecyclerViewAndShow() {
        // Clips the chain list to its area; activity views turn this back off.
        rl_right_parent.setClipChildren(true);
        if (rv_gift_pkg_chain == null) {
            Activity activity = KGTools.getActivity();
            rv_gift_pkg_chain = new RecyclerView(activity);
            // With clipToPadding false, items scroll through the right padding (10 plus the
            // cutout) instead of being cut at it.
            rv_gift_pkg_chain.setClipToPadding(false);
            rv_gift_pkg_chain.setHasFixedSize(true);
            rv_gift_pkg_chain.setItemAnimator(null);
            rv_gift_pkg_chain.setOverScrollMode(View.OVER_SCROLL_NEVER);
            rv_gift_pkg_chain.setPadding(0, 0, KGGiftStore.realSize(10) + mCutout, 0);
            llm_gift_pkg_chain = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
            rv_gift_pkg_chain.setLayoutManager(llm_gift_pkg_chain);
            // Items are 30 scaled units shorter than the list's height of leftTabHeight.
            rightGiftPkgAdapter = new RightGiftPkgAdapter(leftTabHeight - KGGiftStore.realSize(30));
            rightGiftPkgAdapter.setOnItemClickListener(this);
            rv_gift_pkg_chain.setAdapter(rightGiftPkgAdapter);
            // Layout animation used when a tab switch calls startLayoutAnimation on this list.
            setLayoutAnimation(rv_gift_pkg_chain);//init default animation
            rv_gift_pkg_chain.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    switch (newState) {
                        case RecyclerView.SCROLL_STATE_IDLE:
                            // Only an idle scroll updates the furthest seen position; the dragging
                            // and settling cases fall through and do nothing.
                            int position = llm_gift_pkg_chain.findLastVisibleItemPosition();
                            if (position > maxVisibleItemPosition) maxVisibleItemPosition = position;
                            break;
                        case RecyclerView.SCROLL_STATE_DRAGGING://拖拽，手指停留在屏幕上滑动
                        case RecyclerView.SCROLL_STATE_SETTLING://惯性滑动
                    }
                }
            });
        }

        rl_right_parent.setVisibility(View.VISIBLE);
        // An empty area gets the list plus the tip. If an activity view is child 0, everything is
        // cleared and the list and tip are added again. If the list is already child 0, nothing
        // changes.
        if (rl_right_parent.getChildCount() == 0) {
            RelativeLayout.LayoutParams layoutParams_rv =
                    new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, leftTabHeight);
            layoutParams_rv.addRule(RelativeLayout.CENTER_VERTICAL);
            rl_right_parent.addView(rv_gift_pkg_chain, layoutParams_rv);
            addGiftTip();
        } else {
            //检查RecyclerView是否已经添加
            if (rl_right_parent.getChildAt(0) != rv_gift_pkg_chain) {
                rl_right_parent.removeAllViews();
                RelativeLayout.LayoutParams layoutParams_rv =
                        new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, leftTabHeight);
                layoutParams_rv.addRule(RelativeLayout.CENTER_VERTICAL);
                rl_right_parent.addView(rv_gift_pkg_chain, layoutParams_rv);
                addGiftTip();
            }
        }
    }

    //创建活动代码
    private void createActivityTypeViewAndShow(ActivityTabInfo tabInfo, boolean updateData) {
        // Activity views may draw outside the right area, unlike the chain list.
        rl_right_parent.setClipChildren(false);
        rl_right_parent.setVisibility(View.VISIBLE);
        // Empty parent: a new activity view is built and given the slide-in animation.
        if (rl_right_parent.getChildCount() == 0) {
            KGActivityView activityView = createActivityView(tabInfo, updateData);
            rl_right_parent.addView(activityView);
            setLayoutAnimation(rl_right_parent);//init default animation
        } else {
            View child0 = rl_right_parent.getChildAt(0);
            if (child0 instanceof KGActivityView) {
                KGActivityView activityView = (KGActivityView) child0;
                //判断活动类型是否一致
                if (activityView.getActivityType().equals(tabInfo.activityType)) {
                    activityView.updateData(tabInfo);
                    activityView.updateUI();
                } else {
                    rl_right_parent.removeAllViews();
                    activityView = createActivityView(tabInfo, updateData);
                    rl_right_parent.addView(activityView);
                    setLayoutAnimation(rl_right_parent);//init default animation
                }
            } else {
                // Child 0 is the chain list or another view, so the area is cleared and a new
                // activity view is built.
                rl_right_parent.removeAllViews();
                KGActivityView activityView = createActivityView(tabInfo, updateData);
                rl_right_parent.addView(activityView);
                setLayoutAnimation(rl_right_parent);//init default animation
            }
        }
    }

    /**
     * 创建活动视图
     */
    private KGActivityView createActivityView(ActivityTabInfo tabInfo, boolean updateData) {
        // Registers this store for item clicks, furthest-position updates and activity view
        // clicks.
        KGActivityView activityView = KGActivityView.create(tabInfo, actionFrom, 0);
        activityView.setOnItemClickListener(this);
        activityView.setOnMaxItemPositionChangedListener(this);
        activityView.setOnActivityViewClickListener(this);
        // The created view must carry MarginLayoutParams. Its size and margins are copied into
        // RelativeLayout params centred in the parent, because the view goes into a
        // RelativeLayout.
        ViewGroup.MarginLayoutParams viewGroup_lp = (ViewGroup.MarginLayoutParams) activityView.getLayoutParams();
        RelativeLayout.LayoutParams rlp_lp = new RelativeLayout.LayoutParams(viewGroup_lp.width, viewGroup_lp.height);
        rlp_lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        rlp_lp.leftMargin = viewGroup_lp.leftMargin;
        rlp_lp.topMargin = viewGroup_lp.topMargin;
        rlp_lp.rightMargin = viewGroup_lp.rightMargin;
        rlp_lp.bottomMargin = viewGroup_lp.bottomMargin;
        activityView.setLayoutParams(rlp_lp);
        return activityView;
    }

    //设置右侧列表的动画
    private void setLayoutAnimation(ViewGroup viewGroup) {
        //定义动画控制器
        AnimationSet set = new AnimationSet(true);
        TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.15f,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
        set.addAnimation(translateAnimation);//向set动画集里加入动画
        set.addAnimation(alphaAnimation);
        set.setDuration(200);//设置动画时长
        LayoutAnimationController controller = new LayoutAnimationController(set);//用set来设置该控制器。
        controller.setOrder(LayoutAnimationController.ORDER_NORMAL);//设置显示顺序
        controller.setDelay(0.2f);//设置各个个体之间的显示间隔。
        viewGroup.setLayoutAnimation(controller);
    }

    /**
     * Finds the open card by windowId and then groupId, and turns it to its front. When the flag
     * is true, that item in the right adapter is redrawn with PAYLOAD_DESC. The stored pair is
     * cleared whether or not it was found.
     */
    private void cancelShowGiftPkgChainDesc(boolean refreshLeftData) {
        if (showGiftPkgChainDescInfo == null) return;
        List<TabInfo> tabInfoList = KGGiftStore.get().getConfig().tabInfos();
        // The tab list is searched from the end, and the first tab with the stored windowId that
        // also holds the card ends the search.
        for (int i = tabInfoList.size() - 1; i >= 0; i--) {
            TabInfo tabInfo = tabInfoList.get(i);
            if (!tabInfo.windowId.equals(showGiftPkgChainDescInfo[0])) continue;
            List<GiftPkgChainInfo> chainInfos = tabInfo.giftPkgChainInfos;
            for (int j = 0; j < chainInfos.size(); j++) {
                GiftPkgChainInfo chainInfo = chainInfos.get(j);
                if (chainInfo.groupId.equals(showGiftPkgChainDescInfo[1])) {
                    chainInfo.isFront = true;
                    if (refreshLeftData) {
                        if (rightGiftPkgAdapter != null) rightGiftPkgAdapter.notifyItemChanged(j, PAYLOAD_DESC);
                    }
                    showGiftPkgChainDescInfo = null;
                    return;
                }
            }
        }
        showGiftPkgChainDescInfo = null;
    }

    /**
     * 显示错误视图
     */
    private void showErrorView(boolean show) {
        hideLoading();
        if (show) {
            if (tv_error_text == null) {
                Activity activity = KGTools.getActivity();
                // Font shared by the message and the retry button.
                Typeface typeface = Typeface.createFromAsset(activity.getAssets(), "fonts/CALISTB.TTF");
                tv_error_text = new TextView(activity);
                tv_error_text.setId(VTools.getId());
                tv_error_text.setIncludeFontPadding(false);
                tv_error_text.setTextColor(Color.rgb(0xd4, 0x2a, 0x2a));
                tv_error_text.setTextSize(KGGiftStore.realSize(11));
                tv_error_text.setSingleLine();
                tv_error_text.setGravity(Gravity.CENTER);
                tv_error_text.setTypeface(typeface);
                RelativeLayout.LayoutParams errorTextLp = new RelativeLayout.LayoutParams(KGGiftStore.realSize(480), KGGiftStore.realSize(60));
                errorTextLp.addRule(RelativeLayout.CENTER_IN_PARENT);
                rl_error.addView(tv_error_text, errorTextLp);
                String error_text = UIUtil.getString(activity, R.string.kg_gift_store__conn_failed_please_try_again);
                TvUtil.autoFitText(tv_error_text, error_text, errorTextLp.width, errorTextLp.height);

                ImageView iv_wifi = new ImageView(activity);
                iv_wifi.setScaleType(ImageView.ScaleType.FIT_XY);
                RelativeLayout.LayoutParams layoutParams_wifi = new RelativeLayout.LayoutParams(KGGiftStore.realSize(101), KGGiftStore.realSize(84));
                layoutParams_wifi.addRule(RelativeLayout.CENTER_HORIZONTAL);
                layoutParams_wifi.addRule(RelativeLayout.ABOVE, tv_error_text.getId());
                rl_error.addView(iv_wifi, layoutParams_wifi);
                ImgLoader.load("android_asset://kg-gift-store/sdk__wifi_error.png").skipMemoryCache().asDrawable().into(iv_wifi);

                //追加重试按钮
                TextView btnView = new TextView(activity);
                btnView.setSingleLine();
                btnView.setIncludeFontPadding(false);
                btnView.setTextColor(Color.rgb(0xf4, 0xec, 0xd5));
                btnView.setTextSize(KGGiftStore.realSize(10));
                btnView.setGravity(Gravity.CENTER);
                btnView.setTypeface(typeface);
                int padding = KGGiftStore.realSize(10);
                btnView.setPadding(padding, padding, padding, padding);
                RelativeLayout.LayoutParams layoutParams_btnView = new RelativeLayout.LayoutParams(KGGiftStore.realSize(176), KGGiftStore.realSize(54));
                layoutParams_btnView.addRule(RelativeLayout.CENTER_HORIZONTAL);
                layoutParams_btnView.addRule(RelativeLayout.BELOW, tv_error_text.getId());
                layoutParams_btnView.topMargin = KGGiftStore.realSize(50);
                rl_error.addView(btnView, layoutParams_btnView);
                String btnText = UIUtil.getString(activity, R.string.kg_gift_store__retry);
                TvUtil.autoFitText(btnView, btnText, layoutParams_btnView.width, layoutParams_btnView.height);
                ImgLoader.load("android_asset://kg-gift-store/sdk__small_btn_red.png").skipMemoryCache().asDrawable().into(btnView);
                btnView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //点击重试,重新请求init接口
                        showLoading();
                        KGGiftStore.get().requestInit(false, "retry");
                    }
                });
            }

            // The error layer and the content row are never visible together.
            rl_error.setVisibility(View.VISIBLE);
            ll_content.setVisibility(View.GONE);
        } else {
            rl_error.setVisibility(View.GONE);
            ll_content.setVisibility(View.VISIBLE);
        }
    }

    public void showEmptyViewIfNeed() {
        // Shows the empty layer when there are no tabs or currentTabIndex is past the end.
        // Example: 3 tabs with index 3 give the empty layer, and index 2 gives the content. A
        // negative index does not count as empty.
        KGConfig config = KGGiftStore.get().getConfig();
        List<TabInfo> tabInfoList = config.tabInfos();
        if (tabInfoList.isEmpty() || tabInfoList.size() <= config.currentTabIndex) {//显示空页面
            if (tv_empty_hint == null) {
                Activity activity = KGTools.getActivity();
                tv_empty_hint = new TextView(activity);
                tv_empty_hint.setId(VTools.getId());
                tv_empty_hint.setSingleLine();
                tv_empty_hint.setIncludeFontPadding(false);
                tv_empty_hint.setGravity(Gravity.CENTER);
                tv_empty_hint.setTextColor(Color.rgb(135, 130, 112));
                RelativeLayout.LayoutParams layoutParams_empty_hint = new RelativeLayout.LayoutParams(KGGiftStore.realSize(87), KGGiftStore.realSize(76));
                layoutParams_empty_hint.addRule(RelativeLayout.CENTER_IN_PARENT);
                rl_empty.addView(tv_empty_hint, layoutParams_empty_hint);
                ImgLoader.load("android_asset://kg-gift-store/sdk__empty.png").skipMemoryCache().asDrawable().into(tv_empty_hint);

                TextView tv_soldOut = new TextView(activity);
                tv_soldOut.setSingleLine();
                tv_soldOut.setTextSize(TypedValue.COMPLEX_UNIT_PX, KGGiftStore.realSize(24));
                tv_soldOut.setGravity(Gravity.CENTER);
                RelativeLayout.LayoutParams soldOutLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, KGGiftStore.realSize(30));
                soldOutLp.addRule(RelativeLayout.BELOW, tv_empty_hint.getId());
                rl_empty.addView(tv_soldOut, soldOutLp);
                TvUtil.autoFitText(tv_soldOut, UIUtil.getString(activity, R.string.kg_gift_store__sold_out), soldOutLp.width, soldOutLp.height);
            }

            rl_empty.setVisibility(View.VISIBLE);
            ll_content.setVisibility(View.GONE);
        } else {
            rl_empty.setVisibility(View.GONE);
            ll_content.setVisibility(View.VISIBLE);
        }
    }

    private void biCurrentShowGiftPkgChain(TabInfo info) {
        // A tab with no chains sends nothing. The range stays -1 to -1 when no matching visible
        // view is found.
        if (info.giftPkgChainInfos.isEmpty()) return;
        int startIndex = -1;
        int endIndex = -1;
        if (info.windowType == 1) {//礼包链
            // A chain tab reads its range from llm_gift_pkg_chain, which exists once the chain
            // list has been built.
            startIndex = llm_gift_pkg_chain.findFirstVisibleItemPosition();
            endIndex = llm_gift_pkg_chain.findLastVisibleItemPosition();
        } else if (info.windowType == 2) {//活动
            View view = rl_right_parent.getChildAt(0);
            if (view instanceof KGActivityView) {
                KGActivityView activityView = (KGActivityView) view;
                startIndex = activityView.findFirstVisibleItemPosition();
                endIndex = activityView.findLastVisibleItemPosition();
            }
        }
        BiUtil.get().currentShowGiftPkgChain(info, startIndex, endIndex, actionFrom);
    }

    /**
     * Furthest item position seen on the current tab. It is reset to 0 on attach and on each tab
     * switch, and raised by idle scrolls, the post-layout check and activity view callbacks.
     */
    private int maxVisibleItemPosition = 0;
    private Set<Integer> visibleItemSet = new HashSet<>();
    /**
     * Every second: syncs the server time, then, if the chain adapter exists and a tab is
     * selected, rebinds every item with PAYLOAD_UPDATE_TIME as a partial update.
     */
    private Runnable delayUpdateTask = new Runnable() {
        @Override
        public void run() {
            KGGiftStore.get().getConfig().syncServerTime();
            if (rightGiftPkgAdapter != null) {
                if (KGGiftStore.get().getConfig().currentTabIndex >= 0) {
                    rightGiftPkgAdapter.notifyItemRangeChanged(0, rightGiftPkgAdapter.getItemCount(), PAYLOAD_UPDATE_TIME);
                }
            }
            // Reposts only while attached; onDetached also removes any pending run.
            if (!isDetached()) postDelayed(this, 1000);
        }
    };

    private void showToastIfCurrentWindowChanged() {
        // Shown when the remembered tab is gone after a reload, using the SDK's toast background.
        int toast_bg = UIUtil.getDrawableId(getContext(), "sdk__toast_bg");
        IToast.show(getContext(), UIUtil.getString(getContext(), R.string.kg_gift_store__optional_refresh_data), toast_bg);
    }

    @Override
    public void switchTabInfo(int position) {//切换窗口
        // Does nothing before initMainView has made the tab adapter. Otherwise it follows the same
        // steps as a tab tap, notifying leftAdapter directly.
        if (leftAdapter == null) return;
        KGConfig config = KGGiftStore.get().getConfig();
        int lastTabIndex = config.currentTabIndex;
        config.currentTabIndex = position;
        if (lastTabIndex != position) {
            List<TabInfo> tabInfoList = config.tabInfos();
            // The old index must be valid; it is unmarked and redrawn before the new tab is
            // marked.
            TabInfo lastTabInfo = tabInfoList.get(lastTabIndex);
            lastTabInfo.isCurrent = false;
            leftAdapter.notifyItemChanged(lastTabIndex);
            TabInfo tabInfo = tabInfoList.get(position);
            tabInfo.isCurrent = true;
            super.requestSetGiftPkgChainRead(tabInfo);
            leftAdapter.notifyItemChanged(position);
            cancelShowGiftPkgChainDesc(false);

            //切换窗口的BI
            //打印已经看过的礼包链
            BiUtil.get().beforeSeenGiftPkgChainNoOptional(tabInfoList.get(lastTabIndex), maxVisibleItemPosition, actionFrom);
            maxVisibleItemPosition = 0;
            //切换窗口
            BiUtil.get().switchTabWindow(tabInfo, true);

            int windowType = tabInfo.windowType;
            if (windowType == 1) {//礼包链
                createGiftPkgChainRecyclerViewAndShow();
                rv_tabs.smoothScrollToPosition(config.currentTabIndex);
                rightGiftPkgAdapter.updateAllData(tabInfo.giftPkgChainInfos);
                rightGiftPkgAdapter.notifyDataSetChanged();
                // The list is emptied and then refilled after the post, so the layout animation
                // plays on fresh items.
                if (rightGiftPkgAdapter.getData().size() > 0) {
                    rightGiftPkgAdapter.updateAllData(null);
                    rightGiftPkgAdapter.notifyDataSetChanged();
                }
                //等待布局完成后刷新RecyclerView的数据
                rv_gift_pkg_chain.post(new Runnable() {
                    @Override
                    public void run() {
                        //播放动画
                        rv_gift_pkg_chain.startLayoutAnimation();
                        rightGiftPkgAdapter.updateAllData(tabInfo.giftPkgChainInfos);
                        rightGiftPkgAdapter.notifyDataSetChanged();
                    }
                });
            } else if (windowType == 2) {//添加活动view
                //删除所有内容
                rl_right_parent.removeAllViews();
                ActivityTabInfo activityTab = (ActivityTabInfo) tabInfo;
                createActivityTypeViewAndShow(activityTab, false);
            }
            // Remembers the new tab, then checks whether the index now lies past the list.
            setLastWindowId();
            showEmptyViewIfNeed();
        }
    }

    private void setWindowTitle() {

    }
}
