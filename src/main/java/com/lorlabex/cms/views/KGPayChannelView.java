/*
 * Shows a centred panel of buttons over a translucent cover, one for each entry of the CMS
 * config's supportPayChannel, in that list's order. Each button closes the current window and
 * passes its channel string as the window's data.
 */
package com.lorlabex.cms.views;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorlabex.cms.KGCMS;
import com.lorlabex.cms.resource.R;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.widget.KGViewGroup;

/**
 * The pay-channel chooser of a gift purchase: one button per channel of the CMS config. A tap
 * closes the window with the channel as its data.
 */
public class KGPayChannelView extends KGViewGroup {

    public KGPayChannelView(Activity act) {
        super(act);
        setBackgroundColor(act.getColor(R.color.kg_cms__back_translucent));
        int pad = UIUtil.dp2px(act, 12);
        LinearLayout panel = new LinearLayout(act);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundResource(R.drawable.kg_cms__popup_bg);
        panel.setPadding(pad, pad, pad, pad);
        // The panel is a fixed 260 dp wide, as tall as its buttons, and centred in this view.
        LayoutParams lp = new LayoutParams(UIUtil.dp2px(act, 260), LayoutParams.WRAP_CONTENT);
        lp.addRule(CENTER_IN_PARENT);
        addView(panel, lp);

        for (final String channel : KGCMS.getInstance().getConfig().supportPayChannel) {
            TextView button = new TextView(act);
            button.setText(channel);
            button.setTextColor(Color.WHITE);
            button.setTextSize(16);
            button.setGravity(Gravity.CENTER_VERTICAL);
            button.setCompoundDrawablePadding(pad);
            button.setPadding(pad, pad, pad, pad);
            button.setBackgroundResource(R.drawable.kg_cms__icon_pay_channel_bg);
            // Only "alipay" and "wechat" get an icon. Any other channel gets 0, which leaves the
            // button with no left drawable, only its text.
            int icon = "alipay".equals(channel) ? R.drawable.kg_cms__alipay : "wechat".equals(channel) ? R.drawable.kg_cms__wechat : 0;
            button.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each listener captures the loop's own final variable, so each button closes
                    // with its own channel.
                    closeCurrentWindow(channel);
                }
            });
            LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Half the 12 dp padding separates each button from the one above it, or the first
            // button from the panel's top padding.
            blp.topMargin = pad / 2;
            panel.addView(button, blp);
        }
    }
}
