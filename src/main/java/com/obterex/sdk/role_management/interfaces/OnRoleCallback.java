package com.obterex.sdk.role_management.interfaces;

import com.obterex.sdk.role_management.bean.FPUser;

/**
 * The role manager's outcome: another account, a role (fpid) of the user, or cancel.
 */
public interface OnRoleCallback {
    void onSwitchAccount();

    void onSwitchRole(long fpid, FPUser user);

    void onCancel();
}
