/*
 * Sends a reset request for the typed email and reports the answer on the status line of the
 * window open now, reusing ChangePasswordWindow.status. Answers arrive through the static methods,
 * which write through the current field.
 */
package com.obterex.sdk.account.views;

import android.view.View;

import com.obterex.sdk.ObterexError;
import com.obterex.sdk.account.R;

/**
 * The reset password window.
 */
public class ResetPasswordWindow extends BaseWindow {
    /** The window open now; the answers go to it. */
    private static ResetPasswordWindow current;

    ResetPasswordWindow() {
        super(WindowId.ResetPassword, R.layout.fp__account_window_reset_password);
        // Each new window replaces the previous one here, so answers go to the window built last.
        current = this;
        onClick(R.id.fp__account_send, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the email is sent, trimmed of surrounding spaces.
                account().resetPassword(text(R.id.fp__account_email).trim());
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
    static void onResetPasswordPending(String fpid) {
        // Confirms in green that the reset message was sent.
        ChangePasswordWindow.status(current, current.getContentView().getContext().getString(R.string.fp__account_window_reset_sent), false);
    }

    static void onResetPasswordError(ObterexError error) {
        // Shows the error's localized message in light red on the same status line.
        ChangePasswordWindow.status(current, error.getLocalizedErrorMsg(), true);
    }
}
