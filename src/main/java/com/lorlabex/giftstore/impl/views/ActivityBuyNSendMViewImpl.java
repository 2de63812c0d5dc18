/*
 * Builds a buy-n-send-m activity page: a centred title above a horizontal RecyclerView of chain
 * cards fed by ActivityBuyNSendMAdapter. initView wires the list once and calls updateUI, which
 * pushes mTabInfo.giftPkgChainInfos into the adapter and redraws every card. updateData only
 * replaces mTabInfo. Card taps go to whatever mOnItemClickListener holds at tap time, and each
 * scroll reports the last visible position to mOnMaxItemPositionChangedListener.
 */
package com.lorlabex.giftstore.impl.views;

import android.view.Gravity;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorlabex.giftstore.data.ActivityTabInfo;
import com.lorlabex.giftstore.impl.adapter.ActivityBuyNSendMAdapter;
import com.lorlabex.giftstore.impl.diveder.RecyclerViewDivider;
import com.lorlabex.giftstore.views.KGActivityView;
import com.lorlabex.tools.widget.recyclerview.OnItemClickListener;

import java.util.HashSet;
import java.util.Set;

/**
 * The page of a buy-n-send-m activity (and of an activity type without a page of its own): the
 * title and, side by side, a card per chain whose price button buys its package.
 */
public class ActivityBuyNSendMViewImpl extends KGActivityView {
    private TextView tv_title;
    private RecyclerView rv_chains;
    private ActivityBuyNSendMAdapter adapter;
    private LinearLayoutManager layoutManager;

    public ActivityBuyNSendMViewImpl(ActivityTabInfo tabInfo, String actionFrom, int parentType) {
        super(tabInfo, actionFrom, parentType, 1f);
    }

    @Override
    protected void initView(int parentType) {
        tv_title = addFrameAndTitle("android_asset://kg-gift-store/sdk__single_B_N_S_M_bg.png", Gravity.CENTER,
                new LayoutParams(LayoutParams.MATCH_PARENT, realSizeSelf(60)));

        rv_chains = new RecyclerView(getContext());
        layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        rv_chains.setLayoutManager(layoutManager);
        // Puts a 16-unit gap to the right of every card except the last.
        rv_chains.addItemDecoration(new RecyclerViewDivider(realSizeSelf(16)));
        // Cards are 300 units wide and 500 tall, the same height the list gets below, so each card
        // fills the list's full height.
        adapter = new ActivityBuyNSendMAdapter(realSizeSelf(300), realSizeSelf(500));
        adapter.setOnItemClickListener((holder, view, position) -> {
            // The field is read when a card is tapped, so a listener set after initView still gets
            // taps; the local copy makes the null check and the call use the same value.
            OnItemClickListener listener = mOnItemClickListener;
            if (listener != null) listener.onItemClick(holder, view, position);
        });
        rv_chains.setAdapter(adapter);
        rv_chains.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // This fires on every scroll callback, even for small moves, with the layout
                // manager's current last visible position.
                if (mOnMaxItemPositionChangedListener != null) mOnMaxItemPositionChangedListener.onMaxItemPositionChanged(findLastVisibleItemPosition());
            }
        });
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, realSizeSelf(500));
        lp.addRule(BELOW, tv_title.getId());
        lp.leftMargin = lp.rightMargin = realSizeSelf(16);
        addView(rv_chains, lp);
        updateUI();
    }

    @Override
    public String getActivityType() {
        return "buy_n_send_m";
    }

    @Override
    public void updateData(ActivityTabInfo tabInfo) {
        mTabInfo = tabInfo;
    }

    @Override
    public void updateUI() {
        tv_title.setText(mTabInfo.activityTitle);
        adapter.updateAllData(mTabInfo.giftPkgChainInfos);
        // Every card is redrawn, since the whole list may have changed.
        adapter.notifyDataSetChanged();
    }

    @Override
    public Set<Integer> findVisibleItemIndexSet() {
        Set<Integer> set = new HashSet<>();
        // Collects first to last inclusive, so first 1 and last 3 give {1, 2, 3}; when first is -1
        // (nothing laid out), the i >= 0 test fails at once and the set stays empty.
        for (int i = findFirstVisibleItemPosition(); i >= 0 && i <= findLastVisibleItemPosition(); i++) set.add(i);
        return set;
    }

    @Override
    public int findFirstVisibleItemPosition() {
        return layoutManager.findFirstVisibleItemPosition();
    }

    @Override
    public int findLastVisibleItemPosition() {
        return layoutManager.findLastVisibleItemPosition();
    }
}
