package com.obterex.sdk.account.views;

import com.obterex.sdk.ObterexError;

/**
 * The reset password window.
 */
public class ResetPasswordWindow extends BaseWindow {
    ResetPasswordWindow() {
        super(WindowId.ResetPassword);
    }

    /** The server took the request for the account fpid. */
    static void onResetPasswordPending(String fpid) {
    }

    static void onResetPasswordError(ObterexError error) {
    }
}
