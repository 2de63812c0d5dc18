/*
 * Asks the player whether to keep the account the social login returned, reusing the shared yes/no
 * question layout and filling in its title, text and button labels. Each button passes the choice
 * to the account object, which decides what happens next.
 */
package com.obterex.sdk.account.views;

import android.view.View;
import android.widget.TextView;

import com.obterex.sdk.account.ObterexSession;
import com.obterex.sdk.account.R;

/**
 * The social login gave another account than the session's: continue with it, or log in again.
 */
class AccountMismatchWindow extends BaseWindow {
    AccountMismatchWindow() {
        super(WindowId.AccountMismatch, R.layout.fp__account_window_question);
        ObterexSession session = account().getSession();
        // The social display name is shown when the session has one; otherwise the social id
        // stands in for it in the message.
        String name = session.getSnsName() != null ? session.getSnsName() : session.getSnsId();
        ((TextView) view(R.id.fp__account_title)).setText(R.string.fp__account_window_mismatch_title);
        ((TextView) view(R.id.fp__account_text)).setText(getContentView().getContext()
                .getString(R.string.fp__account_window_mismatch_text, name));
        ((TextView) view(R.id.fp__account_yes)).setText(R.string.fp__account_window_use_it);
        ((TextView) view(R.id.fp__account_no)).setText(R.string.fp__account_window_try_again);
        onClick(R.id.fp__account_yes, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "Use it" keeps the account the social login returned.
                account().onAccountMismatchContinue();
            }
        });
        onClick(R.id.fp__account_no, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "Try again" cancels, and the account side handles the new login.
                account().onAccountMismatchCancel();
            }
        });
    }
}
