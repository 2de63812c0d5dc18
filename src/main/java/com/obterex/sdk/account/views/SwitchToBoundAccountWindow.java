/*
 * Asks whether to log in again with the social account the session's account is bound to, or to
 * stay a guest. It fills the shared yes/no question layout with text that names that account type,
 * and each button passes the choice to the account object.
 */
package com.obterex.sdk.account.views;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.obterex.sdk.account.R;

/**
 * The session's account is bound to a social account: log in with it again, or go on as a guest.
 */
class SwitchToBoundAccountWindow extends BaseWindow {
    SwitchToBoundAccountWindow() {
        super(WindowId.SwitchToBoundAccount, R.layout.fp__account_window_question);
        // The context of the inflated content is used to format the strings with the platform
        // name.
        Context context = getContentView().getContext();
        // The session's account type, as a string, is put into both the title and the text.
        String platform = String.valueOf(account().getSession().getAccountType());
        ((TextView) view(R.id.fp__account_title)).setText(context.getString(R.string.fp__account_window_bound_title, platform));
        ((TextView) view(R.id.fp__account_text)).setText(context.getString(R.string.fp__account_window_bound_text, platform));
        ((TextView) view(R.id.fp__account_yes)).setText(R.string.fp__account_window_relogin);
        ((TextView) view(R.id.fp__account_no)).setText(R.string.fp__account_window_stay_guest);
        onClick(R.id.fp__account_yes, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Yes starts a new login with the bound social account.
                account().socialReLogin();
            }
        });
        onClick(R.id.fp__account_no, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No tells the account that the player keeps playing as a guest.
                account().onSwitchToSocialLoginCancel();
            }
        });
    }
}
