package com.obterex.sdk.account.views;

import android.view.View;

import com.obterex.sdk.account.ObterexAccountType;
import com.obterex.sdk.account.R;

/**
 * Switches to another account type; an email account is chosen in the login window.
 */
class SwitchAccountWindow extends BaseWindow {
    SwitchAccountWindow() {
        super(WindowId.SwitchAccount, R.layout.fp__account_window_switch_account);
        typeButtons(null, new OnTypeClick() {
            @Override
            public void onClick(ObterexAccountType type) {
                // an email account needs its email and password: no type opens the login window
                account().switchAccount(type == ObterexAccountType.Email ? null : type);
            }
        });
        onClick(R.id.fp__account_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });
    }
}
