package com.obterex.sdk.account.views;

import android.view.View;

import com.obterex.sdk.ObterexError;
import com.obterex.sdk.account.ObterexAccountType;
import com.obterex.sdk.account.R;

/**
 * The bind window (also the forced-binding one): the account types the current account can be bound to.
 */
class BindAccountWindow extends BaseWindow {
    BindAccountWindow() {
        super(WindowId.BindAccount, R.layout.fp__account_window_bind);
        typeButtons(ObterexAccountType.Express, new OnTypeClick() {
            @Override
            public void onClick(ObterexAccountType type) {
                if (type == ObterexAccountType.Email) {
                    WindowManager.getInstance().showWindow(WindowId.BindAccountWithEmail);
                } else {
                    account().bind(type);
                }
            }
        });
        onClick(R.id.fp__account_close, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });
    }

    /** Closed without a bind: the game (or the login that forced the binding) hears it, unless the user center opened it. */
    @Override
    public void back() {
        super.back();
        if (!WindowManager.getInstance().isUserCenterInStack()) {
            account().onBindAccountError(ObterexError.UserCanceledAction);
        }
    }
}
