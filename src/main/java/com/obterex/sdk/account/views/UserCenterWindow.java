/*
 * Shows the signed-in account and the actions the config enables; each action that is turned off
 * is removed from the layout. Every button hands off to the account object or to WindowManager.
 * showAtLocation is overridden so the account line is rebuilt from the session each time the
 * window appears. back() pops the window, tells the game it closed, then runs the results that
 * were held until then.
 */
package com.obterex.sdk.account.views;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.obterex.sdk.account.ObterexSession;
import com.obterex.sdk.account.R;

/**
 * The user center: the player's account and what the config enables (bind, switch, change password, fan page,
 * logout).
 */
class UserCenterWindow extends BaseWindow {
    UserCenterWindow() {
        super(WindowId.UserCenter, R.layout.fp__account_window_user_center);
        // Visibility is set once, at construction, from the config flags.
        show(R.id.fp__account_bind_account, account().isEnableBindAccountInUserCenter());
        show(R.id.fp__account_switch_account, account().isEnableSwitchAccountInUserCenter());
        show(R.id.fp__account_change_password, account().isEnableChangePassword());
        show(R.id.fp__account_fanpage, account().isEnableFanpage());
        show(R.id.fp__account_logout, account().isEnableLogoutInUserCenter());
        onClick(R.id.fp__account_bind_account, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Bind is called with no type; the account side chooses how to continue.
                account().bind();
            }
        });
        onClick(R.id.fp__account_switch_account, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switch and change password open through WindowManager on top of this window, so
                // closing them comes back here.
                WindowManager.getInstance().showSwitchAccount();
            }
        });
        onClick(R.id.fp__account_change_password, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WindowManager.getInstance().showChangePassword();
            }
        });
        onClick(R.id.fp__account_fanpage, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the fan page URL with an ACTION_VIEW intent from the button's context,
                // leaving the choice of app to the system.
                v.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(account().getFanpageUrl())));
            }
        });
        onClick(R.id.fp__account_logout, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                account().logout();
            }
        });
        onClick(R.id.fp__account_close, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });
    }

    private void show(int viewId, boolean enabled) {
        // GONE rather than INVISIBLE, so a hidden button takes no space in the layout.
        view(viewId).setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    /** Shown again after a bind: the account line follows the session. */
    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        ObterexSession session = account().getSession();
        TextView user = view(R.id.fp__account_user);
        // Without an email the line shows only the fpid; with one it uses the format that shows
        // both.
        user.setText(session.getEmail() == null
                ? user.getContext().getString(R.string.fp__account_window_user, session.getFpid())
                : user.getContext().getString(R.string.fp__account_window_user_email, session.getFpid(), session.getEmail()));
        // The text is set before the popup shows, so it never appears with the old account.
        super.showAtLocation(parent, gravity, x, y);
    }

    /** Closed: the game hears it, then the results that waited for the user center. */
    @Override
    public void back() {
        // The order matters: the window leaves the stack first, then the game hears it closed, and
        // only then do the queued results run.
        super.back();
        account().onCloseUserCenter();
        account().runJobsInQueue();
    }
}
