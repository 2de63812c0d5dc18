package com.obterex.sdk.role_management.view;

import android.content.Context;
import android.view.View;

import com.milavia.sdk.base.widget.fun_view.FunViewGroup;
import com.obterex.sdk.role_management.bean.FPUser;
import com.obterex.sdk.role_management.interfaces.OnSwitchRoleListener;

/**
 * The role manager's screen: the roles of the user's account, a role to switch to, and the way to
 * another account.
 */
public class RoleListView extends FunViewGroup<RoleListView> {
    private OnViewClickListener onViewClickListener;
    private OnSwitchRoleListener onSwitchRoleListener;
    private FPUser user;

    protected RoleListView(Context context) {
        super(context);
    }

    /** Null when there is no context to show it in. */
    public static RoleListView create(Context context) {
        return context == null ? null : new RoleListView(context);
    }

    /** The "another account" button. */
    public RoleListView setOnClickListener(OnViewClickListener listener) {
        this.onViewClickListener = listener;
        return this;
    }

    public RoleListView setOnSwitchRoleListener(OnSwitchRoleListener listener) {
        this.onSwitchRoleListener = listener;
        return this;
    }

    public void setUserData(FPUser user) {
        this.user = user;
    }

    public interface OnViewClickListener {
        void onClick(RoleListView view, View clicked);
    }
}
