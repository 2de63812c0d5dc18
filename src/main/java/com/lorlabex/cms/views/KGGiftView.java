/*
 * Builds the gift window. It has a title bar with tab title, gold count and close button, a web
 * page area, and a bottom row with one tab per TabInfo in the CMS config. Choosing a tab clears
 * its red dot, repaints all tabs and loads that tab's URL. The IAP list given to refresh is kept
 * and handed to the page's JS "refresh" whenever a page finishes loading, so it survives tab
 * switches.
 */
package com.lorlabex.cms.views;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorlabex.cms.KGCMS;
import com.lorlabex.cms.KGCMSConfig;
import com.lorlabex.cms.TabInfo;
import com.lorlabex.cms.resource.R;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.widget.KGViewGroup;
import com.lorlabex.tools.widget.KGWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * The gift window: the player's gold at the top, the gift page of the chosen tab, and the tabs of
 * the CMS config at the bottom. refresh hands the game's IAP list (the prices) to the page.
 */
public class KGGiftView extends KGViewGroup {
    private final TextView tvTitle, tvGold;
    private final LinearLayout tabsRow;
    private final List<TextView> tabViews = new ArrayList<>();
    private final KGWebView webView;
    private final FrameLayout flWebView;
    /**
     * False while a tab's page is loading; refresh uses it to decide between sending now and
     * waiting for onPageFinished.
     */
    private boolean pageLoaded;
    /**
     * The last IAP list from refresh, kept so each newly loaded tab page gets it too.
     */
    private String iapConfig;

    public KGGiftView(Activity act) {
        super(act);
        setBackgroundColor(act.getColor(R.color.kg_cms__back_translucent));
        int pad = UIUtil.dp2px(act, 8);
        int barH = UIUtil.dp2px(act, 40);

        LinearLayout titleBar = new LinearLayout(act);
        titleBar.setId(View.generateViewId());
        titleBar.setGravity(Gravity.CENTER_VERTICAL);
        titleBar.setBackgroundResource(R.drawable.kg_cms__gift_title_bg);
        titleBar.setPadding(pad, 0, pad, 0);
        // The title bar and tab row get generated ids because the web area is placed between them
        // with BELOW and ABOVE rules.
        addView(titleBar, new LayoutParams(LayoutParams.MATCH_PARENT, barH));

        tvTitle = new TextView(act);
        tvTitle.setTextColor(act.getColor(R.color.kg_cms__gift_window_title));
        tvTitle.setTextSize(18);
        titleBar.addView(tvTitle, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        tvGold = new TextView(act);
        tvGold.setTextColor(Color.WHITE);
        tvGold.setGravity(Gravity.CENTER_VERTICAL);
        tvGold.setBackgroundResource(R.drawable.kg_cms__gold_count_bg);
        tvGold.setCompoundDrawablesWithIntrinsicBounds(R.drawable.kg_cms__gold_coin, 0, 0, 0);
        tvGold.setCompoundDrawablePadding(pad);
        tvGold.setPadding(pad, pad / 2, pad * 2, pad / 2);
        titleBar.addView(tvGold);

        View btnClose = new View(act);
        btnClose.setBackgroundResource(R.drawable.kg_cms__btn_close_2);
        btnClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeCurrentWindow();
            }
        });
        // The close button is square and slightly smaller than the bar: with pad 8dp and bar 40dp,
        // it is 32dp.
        LinearLayout.LayoutParams closeLp = new LinearLayout.LayoutParams(barH - pad, barH - pad);
        closeLp.leftMargin = pad;
        titleBar.addView(btnClose, closeLp);

        tabsRow = new LinearLayout(act);
        tabsRow.setId(View.generateViewId());
        LayoutParams tabsLp = new LayoutParams(LayoutParams.MATCH_PARENT, barH);
        tabsLp.addRule(ALIGN_PARENT_BOTTOM);
        addView(tabsRow, tabsLp);

        flWebView = new FrameLayout(act);
        LayoutParams webLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        webLp.addRule(BELOW, titleBar.getId());
        webLp.addRule(ABOVE, tabsRow.getId());
        addView(flWebView, webLp);
        webView = new KGWebView(act);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                pageLoaded = true;
                // A list that arrived while the page loaded is delivered here; before any refresh
                // call nothing is sent.
                if (iapConfig != null) webView.callJSApi("refresh", iapConfig);
            }
        });
        flWebView.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Tabs are read once, when the view is built, so tabs added to the config later do not
        // appear in this instance.
        final List<TabInfo> tabs = KGCMS.getInstance().getConfig().getTabInfos();
        for (int i = 0; i < tabs.size(); i++) {
            final int pos = i;
            TextView tab = new TextView(act);
            tab.setText(tabs.get(i).getTitle());
            tab.setGravity(Gravity.CENTER);
            tab.setCompoundDrawablePadding(pad / 2);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(pos);
                }
            });
            // Weight 1 with zero width shares the row equally among the tabs.
            tabsRow.addView(tab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
            tabViews.add(tab);
        }
        // With no tabs, no page is ever loaded and the area stays empty.
        if (!tabs.isEmpty()) selectTab(0);
    }

    private void selectTab(int pos) {
        KGCMSConfig config = KGCMS.getInstance().getConfig();
        // The dot is cleared in the config before the loop, so the chosen tab is drawn without it
        // while other tabs keep their own dots.
        config.setTabDot(pos, false);
        List<TabInfo> tabs = config.getTabInfos();
        for (int i = 0; i < tabViews.size(); i++) {
            TextView tab = tabViews.get(i);
            boolean selected = i == pos;
            tab.setBackgroundResource(selected ? R.drawable.kg_cms__tab_on_1_left : R.drawable.kg_cms__tab_off_1_left);
            tab.setTextColor(getContext().getColor(selected ? R.color.kg_cms__tab_text_selected : R.color.kg_cms__tab_text_no_selected));
            // The red point sits at the tab's right side and 0 removes any drawable, so a tab's
            // dot follows the config on every redraw.
            tab.setCompoundDrawablesWithIntrinsicBounds(0, 0, tabs.get(i).hasRedDot() ? R.drawable.kg_cms__red_point : 0, 0);
        }
        tvTitle.setText(tabs.get(pos).getTitle());
        // Reset before loadUrl so a refresh during the new load waits for onPageFinished instead
        // of reaching the old page.
        pageLoaded = false;
        webView.loadUrl(config.getTabUrl(pos));
    }

    /** Hands the IAP list (ids and prices) to the page, once it has loaded. */
    public void refresh(String iapConfig) {
        this.iapConfig = iapConfig;
        if (pageLoaded) webView.callJSApi("refresh", iapConfig);
    }

    public void updateGoldCount() {
        // Shows the gold count last stored in the config by the setGoldCount message; it does not
        // update by itself.
        tvGold.setText(KGCMS.getInstance().getConfig().getGoldCount());
    }
}
