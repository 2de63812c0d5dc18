/*
 * Names each window of the account module, one constant per window.
 */
package com.obterex.sdk.account.views;

/**
 * The account module's windows.
 */
public enum WindowId {
    MainLogin, BindAccount, BindAccountWithEmail, UserCenter, SwitchAccount, ChangePassword, ResetPassword,
    SwitchToBoundAccount, AccountMismatch
}
