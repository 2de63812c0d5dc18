/*
 * The login screen: one button for each account type the server offers, plus an email form that
 * serves both login and sign-up and a link to password reset. Nothing is left out of the type
 * list. Because back() does nothing and dismiss() calls back(), the back key leaves this window
 * open.
 */
package com.obterex.sdk.account.views;

import android.view.View;

import com.obterex.sdk.account.ObterexAccountType;
import com.obterex.sdk.account.R;

import java.util.HashMap;
import java.util.Map;

/**
 * The login window: the account types the server offers, email login and sign-up, and the way to reset a password.
 */
class MainLoginWindow extends BaseWindow {
    MainLoginWindow() {
        super(WindowId.MainLogin, R.layout.fp__account_window_main_login);
        typeButtons(null, new OnTypeClick() {
            @Override
            public void onClick(ObterexAccountType type) {
                if (type == ObterexAccountType.Email) {
                    // The Email button does not log in at once; it shows the email form so the
                    // player can fill in the fields below.
                    view(R.id.fp__account_email_login).setVisibility(View.VISIBLE);
                } else {
                    account().login(type);
                }
            }
        });
        // Login and sign-up read the same two fields, so one form serves both actions.
        onClick(R.id.fp__account_login, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, String> credential = new HashMap<>();
                // The email is trimmed and the password is sent as typed.
                credential.put("email", text(R.id.fp__account_email).trim());
                credential.put("password", text(R.id.fp__account_password));
                account().login(ObterexAccountType.Email, credential);
            }
        });
        onClick(R.id.fp__account_signup, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sign-up passes the email and password straight to register rather than as a
                // credential map.
                account().register(text(R.id.fp__account_email).trim(), text(R.id.fp__account_password));
            }
        });
        onClick(R.id.fp__account_forgot_password, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset opens on top, so its back button returns to this window.
                WindowManager.getInstance().showWindow(WindowId.ResetPassword);
            }
        });
    }

    /** The game asked for a login: the window stays until one succeeds. */
    @Override
    public void back() {
    }
}
