package com.obterex.sdk.role_management.interfaces;

/**
 * The role list view's choice.
 */
public interface OnSwitchRoleListener {
    void onSwitchRole(long roleFpid);

    void onCancel();
}
