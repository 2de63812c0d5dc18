/*
 * Builds one user-center page as a dimmed full-screen layer with a white box in the middle, and
 * adds every row to that box in call order. The constructor always adds the title and an empty
 * message line first, so whatever a caller adds with text, field, check, choice or button lands
 * below those two rows. Each helper returns its new view (button returns nothing) so the caller
 * can read or change it later.
 */
package com.obterex.sdk.account.impl;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.milavia.sdk.base.widget.fun_view.FunViewGroup;

/**
 * A page of the user center: a title, a line for messages, then fields and buttons one under another,
 * in a box over the dimmed game (it scrolls when taller than the screen).
 */
class UserCenterPage extends FunViewGroup<UserCenterPage> {
    /**
     * The vertical column inside the scroll view that every helper adds to; the outer layer holds
     * only the scroll view.
     */
    private final LinearLayout box;
    /**
     * The red line for messages, the second row of the box; callers set its text to report results
     * or errors.
     */
    final TextView message;

    UserCenterPage(Context context, int title) {
        super(context);
        setTag(ConstantInternal.ViewGroup.GROUP_ID);
        // ARGB with alpha 0x99 (153 of 255, about 60% opaque) black, so the game shows through,
        // darkened.
        setBackgroundColor(0x99000000);
        // A clickable view takes the touches it gets, so taps on the dimmed area do not reach the
        // views beneath.
        setClickable(true);
        box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundColor(Color.WHITE);
        // Example: on a screen with density 2.0, dp(16) is 32 pixels on each side.
        int pad = dp(16);
        box.setPadding(pad, pad, pad, pad);
        // The box is a fixed 320 dp wide and only as tall as its rows, centred in the layer.
        LayoutParams params = new LayoutParams(dp(320), LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_IN_PARENT);
        ScrollView scroll = new ScrollView(context);
        scroll.addView(box);
        addView(scroll, params);
        // The title is always the first row, in text size 20.
        text(context.getString(title)).setTextSize(20);
        message = text("");
        message.setTextColor(Color.rgb(200, 30, 30));
    }

    TextView text(CharSequence text) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextColor(Color.DKGRAY);
        box.addView(view);
        return view;
    }

    EditText field(int id, int hint, boolean secret) {
        EditText field = new EditText(getContext());
        field.setId(id);
        field.setHint(hint);
        field.setSingleLine();
        field.setInputType(secret ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
                : InputType.TYPE_CLASS_TEXT);
        box.addView(field);
        return field;
    }

    CheckBox check(int text) {
        CheckBox check = new CheckBox(getContext());
        check.setText(text);
        box.addView(check);
        return check;
    }

    Spinner choice(String[] items) {
        Spinner spinner = new Spinner(getContext(), Spinner.MODE_DROPDOWN);
        spinner.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, items));
        box.addView(spinner);
        return spinner;
    }

    void button(int text, View.OnClickListener listener) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setOnClickListener(listener);
        box.addView(button);
    }

    /**
     * Converts density-independent pixels to pixels, rounding to the nearest whole pixel; at
     * density 1.5, dp(320) gives 480.
     */
    private int dp(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
}
