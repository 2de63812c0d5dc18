/*
 * Builds an accumulated-spend activity page as a RelativeLayout: a framed title, a free box at the
 * top right, and a scrolling vertical list of task rows below the title. initView creates the
 * views once and then calls updateUI, which rebuilds every row from mTabInfo. updateData only
 * swaps the tab info, so a caller must call updateUI afterwards to see the change. Taps go to
 * mOnActivityViewClickListener: the box uses the three-argument form, while task icons and buttons
 * add a type, and the tapped view is first stored in mPropIconView or tv_buy.
 */
package com.lorlabex.giftstore.impl.views;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lorlabex.giftstore.R;
import com.lorlabex.giftstore.data.ActivityTabInfo;
import com.lorlabex.giftstore.data.ActivityTask;
import com.lorlabex.giftstore.data.GiftPkgChainInfo;
import com.lorlabex.giftstore.data.GiftPkgInfo;
import com.lorlabex.giftstore.data.GiftPkgItemInfo;
import com.lorlabex.giftstore.utils.GiftImgLoader;
import com.lorlabex.giftstore.views.KGActivityView;
import com.lorlabex.tools.StrUtil;
import com.lorlabex.tools.imgloader.ImgLoader;

import java.util.HashSet;
import java.util.Set;

/**
 * The page of an accumulated-spend activity: the free box of the tab's free group, and a row per
 * task (spend a target to claim its reward). A claimable task's icon or button reports type 1 (claim),
 * the button of a task not reached yet type 0 (top up). mPropIconView and tv_buy are the views of
 * the row last tapped, freeGiftBoxView the box.
 */
public class ActivityAccumulatedSpendNViewImpl extends KGActivityView {
    /**
     * The box listener reads this field when the box is tapped, not when the listener is created;
     * by then the field has been assigned.
     */
    public FreeGiftBoxView freeGiftBoxView;
    public View mPropIconView;
    public View tv_buy;
    private TextView tv_title;
    private LinearLayout ll_tasks;

    public ActivityAccumulatedSpendNViewImpl(ActivityTabInfo tabInfo, String actionFrom, int parentType) {
        super(tabInfo, actionFrom, parentType, 1f);
    }

    @Override
    protected void initView(int parentType) {
        LayoutParams titleLp = new LayoutParams(realSizeSelf(760), realSizeSelf(110));
        titleLp.leftMargin = realSizeSelf(24);
        // The title is created first because the task list is placed BELOW its id.
        tv_title = addFrameAndTitle("android_asset://kg-gift-store/sdk__def_single_gift_pkg_bg.png", Gravity.CENTER_VERTICAL, titleLp);

        FreeGiftBoxView box = new FreeGiftBoxView(getContext(), new FreeGiftBoxView.FreeGiftBoxData()
                .setmBg(mTabInfo.getImgSourceByKey("background"))
                .setmFreeTxtBg(mTabInfo.getImgSourceByKey(ActivitySingleBuyNSendMViewImpl.FREE_TXT_RECEIVE_BG))
                .setmFreeImgs(new String[]{mTabInfo.getImgSourceByKey("free_box_opened"), mTabInfo.getImgSourceByKey("free_box")})
                .setmFreeTexs(new String[]{getContext().getString(R.string.kg_gift_store__claimed), getContext().getString(R.string.kg_gift_store__free)})
                .setmFreeTexColor(Color.WHITE));
        box.setOnClickListener(v -> {
            if (mOnActivityViewClickListener != null) mOnActivityViewClickListener.onClick(this, freeGiftBoxView, 0);
        });
        LayoutParams boxLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        boxLp.addRule(ALIGN_PARENT_RIGHT);
        boxLp.rightMargin = realSizeSelf(24);
        boxLp.topMargin = realSizeSelf(8);
        addView(box, boxLp);
        // This assignment comes after setOnClickListener, which is harmless because the listener
        // reads the field only when the box is tapped.
        freeGiftBoxView = box;

        ScrollView scroll = new ScrollView(getContext());
        ll_tasks = new LinearLayout(getContext());
        ll_tasks.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(ll_tasks);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp.addRule(BELOW, tv_title.getId());
        lp.leftMargin = lp.rightMargin = realSizeSelf(24);
        addView(scroll, lp);
        // updateUI uses tv_title, freeGiftBoxView and ll_tasks, so it can run only after all three
        // are built.
        updateUI();
    }

    @Override
    public String getActivityType() {
        return "accumulated_spend_n";
    }

    @Override
    public void updateData(ActivityTabInfo tabInfo) {
        // This only stores the new data; nothing on screen changes until updateUI runs.
        mTabInfo = tabInfo;
    }

    @Override
    public void updateUI() {
        tv_title.setText(mTabInfo.activityTitle);
        // Takes the first package of the free group, or null when the group, its package list or
        // that list's contents are missing.
        GiftPkgInfo free = mTabInfo.freeGroupData == null || mTabInfo.freeGroupData.giftPkgInfos == null
                || mTabInfo.freeGroupData.giftPkgInfos.isEmpty() ? null : mTabInfo.freeGroupData.giftPkgInfos.get(0);
        // The box state is 0 with no free package, 2 when the package's buyStatus() is true, and 1
        // otherwise; for example, one free package whose buyStatus() is false gives 1.
        freeGiftBoxView.showOrUpdateUI(free == null ? 0 : free.buyStatus() ? 2 : 1);
        // Rows are thrown away and rebuilt on every call, so each row's index always equals its
        // task's position in activityTasks.
        ll_tasks.removeAllViews();
        // With a null task list the page shows no rows.
        if (mTabInfo.activityTasks == null) return;
        for (int i = 0; i < mTabInfo.activityTasks.size(); i++) ll_tasks.addView(taskRow(mTabInfo.activityTasks.get(i), i));
    }

    private View taskRow(ActivityTask task, final int pos) {
        int height = realSizeSelf(96);
        LinearLayout row = new LinearLayout(getContext());
        row.setGravity(Gravity.CENTER_VERTICAL);
        ImgLoader.load("android_asset://kg-gift-store/sdk__item_bg.png").into(row);
        row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));

        GiftPkgChainInfo chain = task.toGiftPkgChainInfo();
        // The shown reward is the first item of the first package of the task's chain, or null
        // when either list is empty.
        GiftPkgItemInfo item = chain.giftPkgInfos.isEmpty() || chain.giftPkgInfos.get(0).giftPkgItemInfos.isEmpty()
                ? null : chain.giftPkgInfos.get(0).giftPkgItemInfos.get(0);
        ImageView icon = new ImageView(getContext());
        // When there is no item, the icon stays blank but still takes its square of space.
        if (item != null) GiftImgLoader.load(item.img()).error(item.defQualityImg()).into(icon);
        row.addView(icon, new LinearLayout.LayoutParams(height, height));

        TextView target = new TextView(getContext());
        target.setTextColor(Color.WHITE);
        target.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSizeFSelf(24));
        // The {0} and {1} placeholders become progress and target, for example 30 and 100; the
        // reward's name and count follow after two spaces.
        target.setText(StrUtil.format(getContext().getString(R.string.kg_gift_store__spend_target), new String[]{"{0}", "{1}"}, task.getProgress(), task.getTarget())
                + (item == null ? "" : "  " + item.name + " " + item.nums));
        row.addView(target, new LinearLayout.LayoutParams(0, height, 1));

        final TextView button = new TextView(getContext());
        button.setGravity(Gravity.CENTER);
        button.setTextColor(Color.WHITE);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSizeFSelf(24));
        int status = task.getRec_status();
        // A rec_status of 1 means claimable and 0 means not reached yet; any other value is
        // labelled as claimed.
        button.setText(status == 1 ? R.string.kg_gift_store__claim : status == 0 ? R.string.kg_gift_store__top_up : R.string.kg_gift_store__claimed);
        // A claimable task gets the big button image, and every other status gets the small red
        // one.
        ImgLoader.load("android_asset://kg-gift-store/" + (status == 1 ? "sdk__big_btn.png" : "sdk__small_btn_red.png")).into(button);
        row.addView(button, new LinearLayout.LayoutParams(realSizeSelf(180), realSizeSelf(64)));

        // The reported type is 1 (claim) only for status 1; every other clickable button reports 0
        // (top up).
        final int type = status == 1 ? 1 : 0;
        // The icon reacts only on a claimable row, and it always reports type 1.
        if (status == 1) icon.setOnClickListener(v -> {
            mPropIconView = v;
            if (mOnActivityViewClickListener != null) mOnActivityViewClickListener.onClick(this, v, pos, 1);
        });
        // A status-2 button gets no listener, so tapping a claimed task does nothing.
        if (status != 2) button.setOnClickListener(v -> {
            tv_buy = v;
            if (mOnActivityViewClickListener != null) mOnActivityViewClickListener.onClick(this, v, pos, type);
        });
        return row;
    }

    @Override
    public Set<Integer> findVisibleItemIndexSet() {
        Set<Integer> set = new HashSet<>();
        // All rows sit in one ScrollView, so every index from 0 to the row count minus one counts
        // as visible, whether or not it is scrolled into view.
        for (int i = 0; i < ll_tasks.getChildCount(); i++) set.add(i);
        return set;
    }

    @Override
    public int findFirstVisibleItemPosition() {
        // -1 signals that there are no rows.
        return ll_tasks.getChildCount() > 0 ? 0 : -1;
    }

    @Override
    public int findLastVisibleItemPosition() {
        // With no rows this gives -1, which matches the first position.
        return ll_tasks.getChildCount() - 1;
    }
}
