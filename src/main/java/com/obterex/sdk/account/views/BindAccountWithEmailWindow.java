/*
 * Sends an email and password from the form as a credential map to bind the current account to an
 * email login, and keeps a back button that returns to the window below.
 */
package com.obterex.sdk.account.views;

import android.view.View;

import com.obterex.sdk.account.ObterexAccountType;
import com.obterex.sdk.account.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Binds an email and a password to the current account.
 */
class BindAccountWithEmailWindow extends BaseWindow {
    BindAccountWithEmailWindow() {
        super(WindowId.BindAccountWithEmail, R.layout.fp__account_window_bind_email);
        onClick(R.id.fp__account_bind, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, String> credential = new HashMap<>();
                // Only the email is trimmed; the password goes as typed, spaces included.
                credential.put("email", text(R.id.fp__account_email).trim());
                credential.put("password", text(R.id.fp__account_password));
                account().bind(ObterexAccountType.Email, credential);
            }
        });
        onClick(R.id.fp__account_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This window keeps BaseWindow's back(), so leaving it only pops the stack and
                // reports no cancelled bind.
                back();
            }
        });
    }
}
