package com.obterex.sdk.account.views;

import com.obterex.sdk.ObterexError;

/**
 * The change password window.
 */
public class ChangePasswordWindow extends BaseWindow {
    ChangePasswordWindow() {
        super(WindowId.ChangePassword);
    }

    /** The server took the request for the account fpid. */
    static void onChangePasswordPending(String fpid) {
    }

    static void onChangePasswordError(ObterexError error) {
    }
}
