/*
 * Builds a centred white card on a dim cover: a bold title, a message that scrolls when it is
 * long, a row of one or two equal-width buttons, and a close mark pinned to the card's top-right
 * corner. The constructor leaves these views empty or hidden. Each chained setter fills or reveals
 * one of them and returns this, so a caller sets what it needs and ends with show(). The second
 * button and the close mark stay gone until their text or their listener is set. Click listeners
 * receive this view and the tapped view; the view itself never closes the window on a click.
 */
package com.lorlabex.common.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lorlabex.common.view.interfaces.OnKGClickListener;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.imgloader.ImgLoader;
import com.lorlabex.tools.widget.KGViewGroup;

/**
 * A hint window over the game: a title, a message (links in it can be tapped) and one or two
 * buttons, with a close button when a listener is set for it. Built with chained setters, then
 * show().
 */
public class KGHintView extends KGViewGroup {
    private final TextView titleView;
    private final TextView messageView;
    private final TextView firstBtn;
    private final TextView secondBtn;
    private final TextView closeBtn;

    public static KGHintView create() {
        return new KGHintView();
    }

    public KGHintView() {
        super(KGTools.getActivity());
        Context context = getContext();
        setBackgroundColor(0x99000000);
        // Clickable, so taps on the dim cover are consumed here and do not reach the views beneath
        // it.
        setClickable(true);

        LinearLayout panel = new LinearLayout(context);
        // The close mark's ALIGN_TOP and ALIGN_RIGHT rules refer to this generated id.
        panel.setId(View.generateViewId());
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(16), dp(12), dp(16), dp(16));
        GradientDrawable panelBg = new GradientDrawable();
        panelBg.setColor(Color.WHITE);
        panelBg.setCornerRadius(dp(8));
        panel.setBackground(panelBg);
        // The card takes 90% of the screen width but no more than 360 dp. For example, on a 1080
        // px wide screen at density 3, 972 px is less than 1080 px, so the card is 972 px wide.
        int width = Math.min(getResources().getDisplayMetrics().widthPixels * 9 / 10, dp(360));
        RelativeLayout.LayoutParams panelLp = new RelativeLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT);
        panelLp.addRule(CENTER_IN_PARENT);
        addView(panel, panelLp);

        titleView = new TextView(context);
        titleView.setTextColor(0xff222222);
        titleView.setTextSize(18);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setGravity(Gravity.CENTER);
        panel.addView(titleView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // A long message scrolls within half the screen's height.
        ScrollView scroll = new ScrollView(context) {
            @Override
            protected void onMeasure(int widthSpec, int heightSpec) {
                // Whatever height the parent offers, the scroll view is measured at no more than
                // half the screen height, so a short message keeps its own height and a long one
                // scrolls.
                super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(getResources().getDisplayMetrics().heightPixels / 2, MeasureSpec.AT_MOST));
            }
        };
        messageView = new TextView(context);
        messageView.setTextColor(0xff444444);
        messageView.setTextSize(14);
        // LinkMovementMethod makes clickable spans in the message respond to taps.
        messageView.setMovementMethod(LinkMovementMethod.getInstance());
        scroll.addView(messageView);
        LinearLayout.LayoutParams scrollLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        scrollLp.setMargins(0, dp(12), 0, dp(16));
        panel.addView(scroll, scrollLp);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        panel.addView(buttons, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(40)));
        firstBtn = button(buttons);
        secondBtn = button(buttons);
        // While the second button is gone, the first one, with weight 1, fills the whole row.
        // setSecondBtnText reveals the second, and the two then share the row equally, 16 dp
        // apart.
        secondBtn.setVisibility(GONE);
        ((LinearLayout.LayoutParams) secondBtn.getLayoutParams()).leftMargin = dp(16);

        closeBtn = new TextView(context);
        closeBtn.setText("\u2715");
        closeBtn.setTextColor(0xff888888);
        closeBtn.setTextSize(18);
        closeBtn.setGravity(Gravity.CENTER);
        closeBtn.setVisibility(GONE);
        RelativeLayout.LayoutParams closeLp = new RelativeLayout.LayoutParams(dp(36), dp(36));
        closeLp.addRule(ALIGN_TOP, panel.getId());
        closeLp.addRule(ALIGN_RIGHT, panel.getId());
        addView(closeBtn, closeLp);
    }

    /**
     * Each button gets width 0 and weight 1, so the visible buttons split the row's width evenly.
     */
    private TextView button(LinearLayout row) {
        TextView button = new TextView(getContext());
        button.setTextColor(Color.WHITE);
        button.setTextSize(15);
        button.setGravity(Gravity.CENTER);
        row.addView(button, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        return button;
    }

    private int dp(int dp) {
        return UIUtil.dp2px(getContext(), dp);
    }

    public KGHintView setWindowGroupId(String groupId) {
        setWindowGroup(groupId);
        return this;
    }

    public KGHintView setWindowId(String windowId) {
        setWindowIdentifier(windowId);
        return this;
    }

    public KGHintView setTitleText(String title) {
        titleView.setText(title);
        return this;
    }

    public KGHintView setMessage(CharSequence message) {
        messageView.setText(message);
        return this;
    }

    public KGHintView setMessageGravity(int gravity) {
        messageView.setGravity(gravity);
        return this;
    }

    /**
     * The uri is handed to ImgLoader with this button as the target.
     */
    public KGHintView setFirstBtnBackground(String uri) {
        ImgLoader.load(uri).into(firstBtn);
        return this;
    }

    public KGHintView setFirstBtnText(String text) {
        firstBtn.setText(text);
        return this;
    }

    public KGHintView setSecondBtnBackground(String uri) {
        ImgLoader.load(uri).into(secondBtn);
        return this;
    }

    /**
     * Setting this text is the only way the second button becomes visible.
     */
    public KGHintView setSecondBtnText(String text) {
        secondBtn.setText(text);
        secondBtn.setVisibility(VISIBLE);
        return this;
    }

    public KGHintView setFirstBtnClickListener(OnKGClickListener<KGHintView> listener) {
        firstBtn.setOnClickListener(v -> listener.onClick(this, v));
        return this;
    }

    public KGHintView setSecondBtnClickListener(OnKGClickListener<KGHintView> listener) {
        secondBtn.setOnClickListener(v -> listener.onClick(this, v));
        return this;
    }

    /**
     * Setting a close listener is what reveals the close mark; without one it stays gone.
     */
    public KGHintView setCloseBtnClickListener(OnKGClickListener<KGHintView> listener) {
        closeBtn.setVisibility(VISIBLE);
        closeBtn.setOnClickListener(v -> listener.onClick(this, v));
        return this;
    }

    public void show() {
        KGTools.showKGView(this);
    }
}
