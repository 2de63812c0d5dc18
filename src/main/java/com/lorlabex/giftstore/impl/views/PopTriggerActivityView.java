/*
 * Shows a centred trigger-offer panel over a translucent cover: the chain name, a list of the
 * current package's items, a countdown and a price button. A close button sits at the panel's top
 * right and an arrow beside it. Everything comes from the first chain of mTriggerInfo and that
 * chain's package at curGiftPkgIndex. The arrow cycles mTriggerIndex through mTriggerInfoList,
 * calling updateData and then updateUI. A tap on the price builds PayParams for a trigger purchase
 * and passes them to startBuy.
 */
package com.lorlabex.giftstore.impl.views;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorlabex.giftstore.KGGiftStore;
import com.lorlabex.giftstore.data.GiftPkgChainInfo;
import com.lorlabex.giftstore.data.GiftPkgInfo;
import com.lorlabex.giftstore.data.GiftPkgTabInfo;
import com.lorlabex.giftstore.data.PayParams;
import com.lorlabex.giftstore.data.TriggerInfo;
import com.lorlabex.giftstore.impl.adapter.PropAdapter;
import com.lorlabex.giftstore.utils.Util;
import com.lorlabex.giftstore.views.KGTriggerView;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.imgloader.ImgLoader;

import java.util.List;

/**
 * The popup of the trigger offers of one event: the current trigger's package (name, items,
 * countdown, price), a close button and, with several triggers, an arrow to the next one. The
 * price button buys the package as a trigger purchase.
 */
public class PopTriggerActivityView extends KGTriggerView {
    private TextView tv_name, tv_time, tv_price;
    private ImageView iv_next;
    private PropAdapter props;

    public PopTriggerActivityView(List<TriggerInfo> triggerInfoList, boolean isInit) {
        super(triggerInfoList, isInit);
    }

    @Override
    protected void initView() {
        setBackgroundColor(UIUtil.getColor(getContext(), "kg_tools__translucent"));
        int width = KGGiftStore.realSize(700), height = KGGiftStore.realSize(560);
        LinearLayout panel = new LinearLayout(getContext());
        // The panel needs an id so the close button and the arrow can be placed against it with
        // ALIGN_TOP, ALIGN_RIGHT and RIGHT_OF.
        panel.setId(generateViewId());
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER_HORIZONTAL);
        ImgLoader.load("android_asset://kg-gift-store/sdk__big_gift_pkg_bg.png").into(panel);
        LayoutParams lp = new LayoutParams(width, height);
        lp.addRule(CENTER_IN_PARENT);
        addView(panel, lp);

        tv_name = text(30, Color.rgb(255, 230, 155));
        panel.addView(tv_name, new LinearLayout.LayoutParams(width, KGGiftStore.realSize(70)));
        RecyclerView rv = new RecyclerView(getContext());
        rv.setLayoutManager(new LinearLayoutManager(getContext()));
        // Item rows are 80 units narrower than the panel and 56 units tall.
        props = new PropAdapter(width - KGGiftStore.realSize(80), KGGiftStore.realSize(56), false);
        rv.setAdapter(props);
        // The item list has a fixed height of 300 units; rows that do not fit scroll inside it.
        panel.addView(rv, new LinearLayout.LayoutParams(width - KGGiftStore.realSize(80), KGGiftStore.realSize(300)));
        tv_time = text(22, Color.WHITE);
        panel.addView(tv_time, new LinearLayout.LayoutParams(width, KGGiftStore.realSize(44)));
        tv_price = text(28, Color.WHITE);
        ImgLoader.load("android_asset://kg-gift-store/sdk__big_btn.png").into(tv_price);
        tv_price.setOnClickListener(v -> buy());
        panel.addView(tv_price, new LinearLayout.LayoutParams(KGGiftStore.realSize(280), KGGiftStore.realSize(76)));

        int size = KGGiftStore.realSize(60);
        ImageView close = new ImageView(getContext());
        ImgLoader.load("android_asset://kg-gift-store/sdk__pop_close.png").into(close);
        close.setOnClickListener(v -> closeCurrentWindow());
        LayoutParams closeLp = new LayoutParams(size, size);
        closeLp.addRule(ALIGN_TOP, panel.getId());
        closeLp.addRule(ALIGN_RIGHT, panel.getId());
        addView(close, closeLp);

        iv_next = new ImageView(getContext());
        ImgLoader.load("android_asset://kg-gift-store/sdk__right_arrow_1.png").into(iv_next);
        iv_next.setOnClickListener(v -> {
            // The index wraps around, so with 3 triggers index 2 moves to 0; the arrow is shown
            // only when there is more than one trigger.
            mTriggerIndex = (mTriggerIndex + 1) % mTriggerInfoList.size();
            updateData(mTriggerInfoList.get(mTriggerIndex));
            updateUI();
        });
        LayoutParams nextLp = new LayoutParams(size, size);
        nextLp.addRule(CENTER_VERTICAL);
        nextLp.addRule(RIGHT_OF, panel.getId());
        addView(iv_next, nextLp);
        // The first fill happens here, after every view that updateUI touches exists.
        updateUI();
    }

    private TextView text(float size, int color) {
        TextView tv = new TextView(getContext());
        tv.setGravity(Gravity.CENTER);
        tv.setSingleLine();
        tv.setTextColor(color);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, KGGiftStore.realSizeF(size));
        return tv;
    }

    private GiftPkgChainInfo chain() {
        // Only the first chain of the trigger is ever shown or bought; the result is null when the
        // trigger has no chains.
        return mTriggerInfo.giftPkgChainInfos.isEmpty() ? null : mTriggerInfo.giftPkgChainInfos.get(0);
    }

    private void buy() {
        GiftPkgChainInfo chain = chain();
        // A tap does nothing when there is no chain or the chain has no packages.
        if (chain == null || chain.giftPkgInfos.isEmpty()) return;
        // A trigger offer is bought as a window of its own, named by the trigger.
        GiftPkgTabInfo tab = new GiftPkgTabInfo();
        tab.windowType = 1;
        tab.windowId = mTriggerInfo.trigger_id;
        tab.giftPkgChainInfos = mTriggerInfo.giftPkgChainInfos;
        // chainIndex is 0 because chain() always takes the first chain, and the package comes from
        // curGiftPkgIndex as in updateUI, so the bought package is the one on screen.
        startBuy(new PayParams().triggerInfo(mTriggerInfo).setMallAction(PayParams.TRIGGER).windowInfo(tab).chainInfo(chain)
                .chainIndex(0).giftPkgInfo(chain.giftPkgInfos.get(chain.curGiftPkgIndex)).giftPkgIndex(chain.curGiftPkgIndex).actionFrom("trigger"));
    }

    @Override
    public void updateUI() {
        GiftPkgChainInfo chain = chain();
        // With no chain or an empty package list, the item list and price are cleared, but a
        // chain's name is still shown.
        GiftPkgInfo pkg = chain == null || chain.giftPkgInfos.isEmpty() ? null : chain.giftPkgInfos.get(chain.curGiftPkgIndex);
        tv_name.setText(chain == null ? "" : chain.name);
        props.updateAllData(pkg == null ? null : pkg.giftPkgItemInfos);
        props.notifyDataSetChanged();
        StringBuilder time = new StringBuilder();
        // The trigger's endTime wins when it is positive; otherwise the chain's endTime is used,
        // and 0 when there is no chain.
        long end = mTriggerInfo.endTime > 0 ? mTriggerInfo.endTime : chain == null ? 0 : chain.endTime;
        // The millisecond gap to server time becomes whole seconds, so an end 90000 ms ahead gives
        // 90.
        Util.appendCountdown(time, (int) ((end - KGGiftStore.get().getConfig().syncServerTime()) / 1000), Integer.MAX_VALUE, true);
        tv_time.setText(time);
        // A free package shows its free label instead of a price, and with no package the button
        // is blank.
        tv_price.setText(pkg == null ? "" : pkg.isFree() ? pkg.free() : pkg.price());
        // The arrow is hidden when there is only one trigger, since there is nothing to cycle to.
        iv_next.setVisibility(mTriggerInfoList.size() > 1 ? VISIBLE : GONE);
    }

    @Override
    public void updateData(TriggerInfo triggerInfo) {
        mTriggerInfo = triggerInfo;
    }

    @Override
    public void notifyUIDataChanged() {
        updateUI();
    }
}
