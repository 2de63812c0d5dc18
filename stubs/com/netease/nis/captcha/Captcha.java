/*
 * Stand-in for the captcha service (com.netease.nis.captcha, an outside service's AAR that can't be
 * had here). validate() shows its own small dialog: a prompt to tap the green tile, a green and a red
 * tile, and a Close button unless hidden. Tapping Green passes (onValidate "true" with a fresh validate
 * string) and closes; tapping Red fails (onValidate "false") and leaves the dialog up for a retry;
 * Close or back reports onClose(USER_CLOSE). An empty captcha id is refused with onError(501, ...),
 * this stand-in's own choice of code. destroy() dismisses the dialog without a callback.
 */
package com.netease.nis.captcha;

import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.UUID;

public class Captcha {
    public enum CloseType {
        USER_CLOSE
    }

    private static Captcha instance;
    private CaptchaConfiguration configuration;
    private Dialog dialog;

    public static synchronized Captcha getInstance() {
        if (instance == null) {
            instance = new Captcha();
        }
        return instance;
    }

    public Captcha init(CaptchaConfiguration configuration) {
        this.configuration = configuration;
        return this;
    }

    public void validate() {
        final CaptchaConfiguration config = configuration;
        final CaptchaListener listener = config.listener;
        if (config.captchaId == null || config.captchaId.isEmpty()) {
            listener.onError(501, "captcha id is empty");
            return;
        }
        destroy();
        final Dialog shown = new Dialog(config.context);
        shown.setTitle("Security check");
        shown.setCanceledOnTouchOutside(config.touchOutsideDisappear);
        shown.setOnCancelListener(d -> listener.onClose(CloseType.USER_CLOSE));

        LinearLayout panel = new LinearLayout(config.context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER);
        panel.setPadding(40, 40, 40, 40);
        panel.setBackgroundColor(Color.WHITE);
        TextView prompt = new TextView(config.context);
        prompt.setText("Tap the green tile");
        prompt.setTextColor(Color.BLACK);
        panel.addView(prompt);

        LinearLayout tiles = new LinearLayout(config.context);
        tiles.addView(tile(config, "Green", Color.rgb(0, 140, 60), v -> {
            shown.dismiss();
            listener.onValidate("true", UUID.randomUUID().toString().replace("-", ""), "verified");
        }));
        tiles.addView(tile(config, "Red", Color.rgb(200, 30, 30), v -> listener.onValidate("false", "", "wrong tile")));
        panel.addView(tiles);
        if (!config.hideCloseButton) {
            panel.addView(tile(config, "Close", Color.DKGRAY, v -> shown.cancel()));
        }
        shown.setContentView(panel);
        shown.show();
        dialog = shown;
        listener.onReady();
    }

    private static Button tile(CaptchaConfiguration config, String text, int color, android.view.View.OnClickListener click) {
        Button button = new Button(config.context);
        button.setText(text);
        button.setTextColor(Color.WHITE);
        button.setBackgroundColor(color);
        button.setOnClickListener(click);
        return button;
    }

    public void destroy() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
