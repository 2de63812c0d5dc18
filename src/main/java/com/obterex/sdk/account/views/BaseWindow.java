/*
 * A popup window that fills its content from a layout inside a scroll view and sizes itself to the
 * screen. It defers closing to WindowManager's stack: the back key calls dismiss(), which calls
 * back(), which asks the stack to pop. The leaving flag lets the real close go through while
 * back() is running. Subclasses use the helpers to find views, read text, set click listeners and
 * reach the account singleton. typeButtons fills a list of account types after an asynchronous
 * call to the server, and createWindowById maps each window id to its window class.
 */
package com.obterex.sdk.account.views;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.obterex.sdk.ObterexError;
import com.obterex.sdk.account.ObterexAccount;
import com.obterex.sdk.account.ObterexAccountType;
import com.obterex.sdk.account.R;
import com.obterex.sdk.utils.ContextUtils;

import java.util.Set;

/**
 * A window of the account module, kept in WindowManager's stack.
 */
public abstract class BaseWindow extends PopupWindow {
    /**
     * The id WindowManager uses to know which window this is.
     */
    final WindowId id;

    /** Set while back() takes the window off the stack, so that its dismiss() closes it for good. */
    private boolean leaving;

    protected BaseWindow(WindowId id, int layout) {
        // Both the popup and its content are built on the activity in front, so a window has to be
        // created while an activity is current.
        super(ContextUtils.getCurrentActivity());
        this.id = id;
        Activity activity = ContextUtils.getCurrentActivity();
        // scrolls where the screen is lower than the window
        ScrollView content = new ScrollView(activity);
        content.addView(LayoutInflater.from(activity).inflate(layout, content, false));
        setContentView(content);
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // The width is the smaller of 90% of the screen width and 400 dp. For example, 1080 px at
        // density 3 gives min(972, 1200) = 972 px, and 2560 px at density 2 gives min(2304, 800) =
        // 800 px.
        setWidth(Math.min(metrics.widthPixels * 9 / 10, (int) (400 * metrics.density)));
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // the fields take input and the back key reaches the window
        setFocusable(true);
    }

    /** Takes the window off the screen; it stays in the stack. */
    public void hide() {
        // Calls the popup's own dismiss, skipping the override below, so nothing is popped.
        super.dismiss();
    }

    /** Closes this window and shows the one below it. */
    public void back() {
        leaving = true;
        try {
            WindowManager.getInstance().popWindow();
        } finally {
            // The finally clears the flag even if popWindow throws, so a later back key still goes
            // through the stack and does not close the window directly.
            leaving = false;
        }
    }

    /** The back key dismisses the window: it leaves the stack as back() does. */
    @Override
    public void dismiss() {
        if (leaving) {
            super.dismiss();
        } else {
            back();
        }
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T view(int viewId) {
        // The cast is unchecked: the variable the caller assigns to picks T, and a wrong type
        // fails with a ClassCastException at that assignment.
        return (T) getContentView().findViewById(viewId);
    }

    protected String text(int viewId) {
        return ((TextView) view(viewId)).getText().toString();
    }

    protected void onClick(int viewId, View.OnClickListener listener) {
        view(viewId).setOnClickListener(listener);
    }

    protected static ObterexAccount account() {
        return ObterexAccount.getInstance();
    }

    protected interface OnTypeClick {
        void onClick(ObterexAccountType type);
    }

    /** One button per account type the server offers (in the order of ObterexAccountType), but the one left out. */
    protected void typeButtons(final ObterexAccountType leftOut, final OnTypeClick onClick) {
        // The list fills in later, when the server answers; until then the container holds
        // whatever the layout put there.
        account().getAvailableAccountTypes(new ObterexAccount.OnGetAccountTypesListener() {
            @Override
            public void onSuccess(Set<ObterexAccountType> accountTypes) {
                LinearLayout types = view(R.id.fp__account_types);
                // Cleared first so that a second call replaces the buttons instead of adding
                // another set.
                types.removeAllViews();
                // Walking the enum rather than the set keeps a stable order whatever order the set
                // uses; a null leftOut skips nothing.
                for (final ObterexAccountType type : ObterexAccountType.values()) {
                    if (type == leftOut || !accountTypes.contains(type)) {
                        continue;
                    }
                    Button button = (Button) LayoutInflater.from(types.getContext())
                            .inflate(R.layout.fp__account_window_button, types, false);
                    // Express shows the guest label and Email the email label; every other type
                    // shows its enum constant name.
                    button.setText(type == ObterexAccountType.Express ? types.getContext().getString(R.string.fp__account_window_guest)
                            : type == ObterexAccountType.Email ? types.getContext().getString(R.string.fp__account_window_email)
                            : type.name());
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onClick.onClick(type);
                        }
                    });
                    types.addView(button);
                }
            }

            @Override
            public void onError(ObterexError error) {
                // On failure the player only sees a toast, and the buttons already in the list
                // stay as they were.
                Toast.makeText(getContentView().getContext(), error.getLocalizedErrorMsg(), Toast.LENGTH_LONG).show();
            }
        });
    }

    static BaseWindow createWindowById(WindowId windowId) {
        switch (windowId) {
            case MainLogin:
                return new MainLoginWindow();
            case BindAccount:
                return new BindAccountWindow();
            case BindAccountWithEmail:
                return new BindAccountWithEmailWindow();
            case UserCenter:
                return new UserCenterWindow();
            case SwitchAccount:
                return new SwitchAccountWindow();
            case ChangePassword:
                return new ChangePasswordWindow();
            case ResetPassword:
                return new ResetPasswordWindow();
            case SwitchToBoundAccount:
                return new SwitchToBoundAccountWindow();
            // Any id not listed above, AccountMismatch included, gets the mismatch window.
            default:
                return new AccountMismatchWindow();
        }
    }
}
