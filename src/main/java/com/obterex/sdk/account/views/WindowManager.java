package com.obterex.sdk.account.views;

import android.app.Activity;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.obterex.sdk.ObterexError;
import com.obterex.sdk.utils.ContextUtils;
import com.lorlabex.tools.KGLog;

import java.util.Stack;

/**
 * The window manager manages the popup windows including login, bind, and other view.
 * It automatically navigates between popup windows within the stack.
 */
public class WindowManager {
    private final static String LOG_TAG = WindowManager.class.getSimpleName();

    /**
     * The singleton instance.
     */
    private final static WindowManager instance = new WindowManager();

    /**
     * Single shared instance, so every caller works on the same window stack.
     */
    public static WindowManager getInstance() {
        return instance;
    }

    private WindowManager() {
    }

    /**
     * The popup window activity stack.
     */
    private Stack<BaseWindow> windowStack = new Stack<>();

    public boolean isUserCenterInStack() {
        return isWindowInStack(WindowId.UserCenter);
    }

    public boolean isMainLoginInStack() {
        return isWindowInStack(WindowId.MainLogin);
    }

    public boolean isResetPasswordInStack() {
        return isWindowInStack(WindowId.ResetPassword);
    }

    public boolean isChangePasswordInStack() {
        return isWindowInStack(WindowId.ChangePassword);
    }

    public boolean isBindAccountWithEmailInStack() {
        return isWindowInStack(WindowId.BindAccountWithEmail);
    }

    /**
     * Searches the whole stack, not just the top, so a window buried under others still counts.
     */
    private boolean isWindowInStack(WindowId windowId) {
        for (BaseWindow window : windowStack) {
            if (window.id.equals(windowId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Show Obterex login dialog.
     */
    public void showLogin() {
        showWindow(WindowId.MainLogin);
    }

    /**
     * Show Obterex binding account dialog.
     */
    public void showBind() {
        showWindow(WindowId.BindAccount);
    }

    /**
     * Show Obterex account center dialog.
     */
    public void showUserCenter() {
        showWindow(WindowId.UserCenter);
    }

    /**
     * Show Obterex account switch dialog.
     */
    public void showSwitchAccount() {
        showWindow(WindowId.SwitchAccount);
    }

    /**
     * Show Obterex change password dialog.
     */
    public void showChangePassword() {
        showWindow(WindowId.ChangePassword);
    }

    /**
     * Show Obterex switch to bounded account dialog.
     */
    public void showSwitchToBoundAccount() {
        showWindow(WindowId.SwitchToBoundAccount);
    }

    /**
     * Show Obterex account mismatch dialog.
     */
    public void showAccountMismatch() {
        showWindow(WindowId.AccountMismatch);
    }

    /**
     * Show specific window.
     * @param windowId window id.
     */
    protected void showWindow(WindowId windowId) {
        // Opening the window already on top is a no-op, so repeated taps never stack two copies of
        // the same window.
        if (windowStack.isEmpty() || !windowStack.peek().id.equals(windowId)) {
            // A new window is created on every push; a window of the same id lower in the stack is
            // not reused.
            BaseWindow window = BaseWindow.createWindowById(windowId);
            pushWindow(window);
        }
    }

    /**
     * Push a window on the top of the window stack.
     * @param window the window instance, its content is initialized in the constructor.
     */
    protected void pushWindow(BaseWindow window) {
        // The previous top is only hidden, not dismissed, so popWindow can show it again.
        if (!windowStack.isEmpty()) {
            windowStack.peek().hide();
        }
        windowStack.add(window);
        displayWindow(window);
    }

    /**
     * Remove the top window on window stack.
     */
    protected void popWindow() {
        if (windowStack.isEmpty()) {
            return;
        }
        // The top window is dismissed before it is removed, then the window below is redisplayed.
        windowStack.peek().dismiss();
        windowStack.pop();
        if (!windowStack.isEmpty()) {
            displayWindow(windowStack.peek());
        }
    }

    /**
     * Clear all windows in window stack.
     */
    protected void clearWindows() {
        // Windows are only hidden here, not dismissed, before the stack is emptied.
        for (BaseWindow window : windowStack) {
            window.hide();
        }
        windowStack.clear();
    }

    /**
     * Get the size of the window stack.
     * @return the size of the window stack.
     */
    public int getStackSize() {
        return windowStack.size();
    }

    /**
     * Show on screen.
     * @param window the window object.
     */
    private void displayWindow(BaseWindow window) {
        // Windows are anchored to the content view of whatever activity is current at call time.
        window.showAtLocation((View) ContextUtils.getCurrentActivity().getWindow().getDecorView()
                .findViewById(android.R.id.content), Gravity.CENTER, 0, 0);
    }

    /**
     * On login success.
     */
    public void onLoginSuccess() {
        clearWindows();
    }

    /**
     * On login error.
     * @param error login error.
     */
    public void onLoginError(ObterexError error) {
        Activity activity = ContextUtils.getCurrentActivity();
        String errMsg = error.getLocalizedErrorMsg();
        Toast.makeText(activity, errMsg, Toast.LENGTH_LONG).show();
    }

    /**
     * On bind account success.
     */
    public void onBindAccountSuccess() {
        // Each check runs against the stack as it stands after the previous back(), so the second
        // sees the result of the first.
        if (isBindAccountWithEmailInStack()) {
            windowStack.peek().back();
        }
        if (isUserCenterInStack()) {
            windowStack.peek().back();
        }
    }

    /**
     * On bind account error.
     * @param error account binding error.
     */
    public void onBindAccountError(ObterexError error) {
        // The emptiness checks keep peek() from throwing if back() has already emptied the stack.
        if (isBindAccountWithEmailInStack() && !windowStack.empty()) {
            windowStack.peek().back();
        }
        if (isUserCenterInStack() && !windowStack.empty()) {
            windowStack.peek().back();
        }
    }

    /**
     * Notify change password pending call.
     * @param fpid the account's fpid.
     */
    public void onChangePasswordPending(String fpid) {
        ChangePasswordWindow.onChangePasswordPending(fpid);
    }

    /**
     * Notify change password error.
     * @param error exception.
     */
    public void onChangePasswordError(ObterexError error) {
        ChangePasswordWindow.onChangePasswordError(error);
    }

    /**
     * Notify reset password pending call.
     * @param fpid the account's fpid.
     */
    public void onResetPasswordPending(String fpid) {
        ResetPasswordWindow.onResetPasswordPending(fpid);
    }

    /**
     * Notify reset password error.
     * @param error exception.
     */
    public void onResetPasswordError(ObterexError error) {
        ResetPasswordWindow.onResetPasswordError(error);
    }

    public void onLogout() {
        clearWindows();
    }

    /**
     * Hide the top dialog while on pause.
     */
    public void onPause() {
        KGLog.i(LOG_TAG, "onPause()");

        // With no windows there is nothing to hide; peek() on an empty stack would throw.
        if (windowStack.size() == 0) {
            return;
        }
        windowStack.peek().hide();
    }

    /**
     * Show the top dialog while on resume.
     */
    public void onResume() {
        KGLog.i(LOG_TAG, "onResume()");

        // The content view of the current activity is the anchor the top window is shown against.
        final View popView = ContextUtils.getCurrentActivity().getWindow().getDecorView()
                .findViewById(android.R.id.content);

        if (windowStack.size() == 0) {
            return;
        }
        // The content view may not be on screen yet right after resume, so showing a popup against
        // it is deferred.
        if (!popView.isShown()) {
            // Retries every 50 ms on the calling thread's looper until the view is shown; each
            // retry checks again whether the stack has become empty.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    onResume();
                }
            }, 50);
        } else {
            windowStack.peek().showAtLocation(popView, Gravity.CENTER, 0, 0);
        }
    }
}
