/*
 * Sends the old and new passwords to the account object and shows its answers on the status line
 * of the window open now. The answers come back through the static methods, which write through
 * the static current field. status is shared with ResetPasswordWindow, which has the same status
 * view id.
 */
package com.obterex.sdk.account.views;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.obterex.sdk.ObterexError;
import com.obterex.sdk.account.R;

/**
 * The change password window.
 */
public class ChangePasswordWindow extends BaseWindow {
    /** The window open now; the answers go to it. */
    private static ChangePasswordWindow current;

    ChangePasswordWindow() {
        super(WindowId.ChangePassword, R.layout.fp__account_window_change_password);
        // Each new window replaces the previous one here, so answers always go to the window built
        // last.
        current = this;
        onClick(R.id.fp__account_change, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                account().changePassword(text(R.id.fp__account_old_password), text(R.id.fp__account_new_password));
            }
        });
        onClick(R.id.fp__account_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });
    }

    /** The server took the request for the account fpid. */
    static void onChangePasswordPending(String fpid) {
        // On success the status line shows the "password changed" text in green.
        status(current, current.getContentView().getContext().getString(R.string.fp__account_window_password_changed), false);
    }

    static void onChangePasswordError(ObterexError error) {
        status(current, error.getLocalizedErrorMsg(), true);
    }

    /**
     * Writes message to the window's status view in light red for an error or light green
     * otherwise.
     */
    static void status(BaseWindow window, String message, boolean error) {
        TextView status = window.view(R.id.fp__account_status);
        status.setTextColor(error ? Color.rgb(255, 138, 128) : Color.rgb(165, 214, 167));
        status.setText(message);
    }
}
