/*
 * Builds a small dialog: a 300dp white panel centred on a translucent cover, holding a title, a
 * message and a button row. Setters return the view so calls chain before show, which hands it to
 * KGTools.showKGView on the activity it was built with. The second button is labelled with the
 * platform cancel string and closes the dialog; the first button has no label, background or
 * action until the caller sets them.
 */
package com.lorlabex.cms.views;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.widget.KGViewGroup;

/**
 * A small dialog of the CMS windows: title, message and a button (or two, the second one closing
 * it), over a translucent cover.
 */
public class KGHintView extends KGViewGroup {
    private final Activity mActivity;
    private final TextView tvTitle, tvMessage, btnFirst, btnSecond;

    public KGHintView(Activity act) {
        super(act);
        mActivity = act;
        // The cover color is looked up by resource name through UIUtil.
        setBackgroundColor(UIUtil.getColor(act, "kg_tools__translucent"));
        int pad = UIUtil.dp2px(act, 16);

        LinearLayout panel = new LinearLayout(act);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER_HORIZONTAL);
        panel.setBackgroundColor(Color.WHITE);
        panel.setPadding(pad, pad, pad, pad);
        LayoutParams lp = new LayoutParams(UIUtil.dp2px(act, 300), LayoutParams.WRAP_CONTENT);
        lp.addRule(CENTER_IN_PARENT);
        addView(panel, lp);

        tvTitle = text(act, 18);
        panel.addView(tvTitle);
        tvMessage = text(act, 14);
        tvMessage.setPadding(0, pad, 0, pad);
        panel.addView(tvMessage);

        LinearLayout buttons = new LinearLayout(act);
        panel.addView(buttons);
        btnFirst = text(act, 16);
        btnFirst.setTextColor(Color.WHITE);
        btnSecond = text(act, 16);
        // The second button closes the dialog by itself; the first button does nothing until
        // setOnFirstBtnClickListener is called.
        btnSecond.setText(android.R.string.cancel);
        btnSecond.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        // Added in this order so the cancel button sits left of the first button; both get the
        // same 110dp width and margins.
        for (TextView b : new TextView[]{btnSecond, btnFirst}) {
            b.setPadding(pad, pad / 2, pad, pad / 2);
            LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(UIUtil.dp2px(act, 110), LinearLayout.LayoutParams.WRAP_CONTENT);
            blp.setMargins(pad / 2, 0, pad / 2, 0);
            buttons.addView(b, blp);
        }
    }

    private static TextView text(Activity act, int sp) {
        TextView tv = new TextView(act);
        tv.setTextSize(sp);
        tv.setTextColor(Color.DKGRAY);
        tv.setGravity(Gravity.CENTER);
        return tv;
    }

    public KGHintView setTitleText(int resId) {
        tvTitle.setText(resId);
        return this;
    }

    public KGHintView setMessage(int resId) {
        tvMessage.setText(resId);
        return this;
    }

    public KGHintView setOnlyOneButton() {
        // GONE takes the cancel button out of the row's layout, so only the first button remains.
        btnSecond.setVisibility(GONE);
        return this;
    }

    public KGHintView setFirstBtnText(int resId) {
        btnFirst.setText(resId);
        return this;
    }

    public KGHintView setFirstBtnBackground(int drawableId) {
        btnFirst.setBackgroundResource(drawableId);
        return this;
    }

    public KGHintView setOnFirstBtnClickListener(OnClickListener listener) {
        btnFirst.setOnClickListener(listener);
        return this;
    }

    public void show() {
        KGTools.showKGView(mActivity, this);
    }

    public void close() {
        // Closing goes through KGViewGroup's closeCurrentWindow, as the gift window's close button
        // does.
        closeCurrentWindow();
    }
}
