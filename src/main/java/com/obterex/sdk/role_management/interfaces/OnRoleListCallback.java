package com.obterex.sdk.role_management.interfaces;

import com.obterex.sdk.role_management.bean.RoleData;

import java.util.List;

/**
 * The roles of an account (code 0), or the server's or the transport's code and message with no list.
 */
public interface OnRoleListCallback {
    void onResult(int code, String msg, List<RoleData> roles);
}
