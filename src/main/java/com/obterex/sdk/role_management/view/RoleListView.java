/*
 * Builds in code a dimmed overlay with a centered white panel that lists one account's roles.
 * setUserData must run before the view is attached, because onAttached uses the stored user to
 * fetch the role list and then fills the panel with one button per role. A role button and the
 * close button first close the overlay and then report to the OnSwitchRoleListener. The
 * switch-account button only forwards the click to the OnViewClickListener and leaves the view
 * open.
 */
package com.obterex.sdk.role_management.view;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milavia.sdk.base.widget.fun_view.FunViewGroup;
import com.obterex.sdk.R;
import com.obterex.sdk.role_management.api.RoleManagementApi;
import com.obterex.sdk.role_management.bean.FPUser;
import com.obterex.sdk.role_management.bean.RoleData;
import com.obterex.sdk.role_management.interfaces.OnSwitchRoleListener;

/**
 * The role manager's screen: the roles of the user's account (RoleManagementApi.getRoleList, fetched
 * when it is shown), a role to switch to, and the way to another account. Choosing a role or closing
 * closes it.
 */
public class RoleListView extends FunViewGroup<RoleListView> {
    private OnViewClickListener onViewClickListener;
    private OnSwitchRoleListener onSwitchRoleListener;
    private FPUser user;
    private final LinearLayout box;
    private final TextView account;
    private final TextView status;
    private final LinearLayout roles;

    protected RoleListView(Context context) {
        super(context);
        // The backdrop is semi-transparent black with alpha 0x99. Because the view is clickable,
        // it consumes touches, so they do not reach the views behind it.
        setBackgroundColor(0x99000000);
        setClickable(true);
        box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundColor(Color.WHITE);
        // Converts 16dp to pixels, for example 32 px at density 2.0. The panel width below is 20
        // times this value, which is 320dp.
        int pad = Math.round(16 * getResources().getDisplayMetrics().density);
        box.setPadding(pad, pad, pad, pad);
        LayoutParams params = new LayoutParams(pad * 20, LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_IN_PARENT);
        addView(box, params);
        // Each helper appends to the panel, so the call order is the on-screen order: title,
        // account line, status, role list, then the two buttons.
        TextView title = text(context.getString(R.string.fp_role_title));
        title.setTextSize(20);
        account = text("");
        status = text(context.getString(R.string.fp_role_loading));
        roles = new LinearLayout(context);
        roles.setOrientation(LinearLayout.VERTICAL);
        box.addView(roles);
        button(context.getString(R.string.fp_role_switch_account), v -> {
            if (onViewClickListener != null) {
                onViewClickListener.onClick(this, v);
            }
        });
        // The overlay is closed before the listener's onCancel runs.
        button(context.getString(R.string.fp_uc_close), v -> {
            closeCurrentView();
            if (onSwitchRoleListener != null) {
                onSwitchRoleListener.onCancel();
            }
        });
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
        // The user must not be null, because getAccountName is called on it directly. The same
        // user is kept for the request and the current-role check in onAttached.
        account.setText(getContext().getString(R.string.fp_role_account, user.getAccountName()));
    }

    @Override
    protected void onAttached() {
        // Each run of the callback clears the role list first. A null list means failure, and the
        // status line then shows the code and message. An empty list shows the no-roles text.
        RoleManagementApi.getRoleList(user, (code, msg, list) -> {
            roles.removeAllViews();
            if (list == null) {
                status.setText(getContext().getString(R.string.fp_uc_failed, code, msg));
                return;
            }
            status.setText(list.isEmpty() ? getContext().getString(R.string.fp_role_none) : "");
            for (RoleData role : list) {
                // The role whose fpid equals the user's logged role id gets the "current" string.
                // For example, with logged id 42, role 42 is shown as current and every other role
                // as a plain item. Both strings take the nick name and fpid as format arguments.
                int text = role.getFpid() == user.getLoggedRoleId() ? R.string.fp_role_current : R.string.fp_role_item;
                Button item = new Button(getContext());
                item.setText(getContext().getString(text, role.getNickName(), role.getFpid()));
                // Each button captures its own role, so a tap closes the overlay and then reports
                // that role's fpid.
                item.setOnClickListener(v -> {
                    closeCurrentView();
                    if (onSwitchRoleListener != null) {
                        onSwitchRoleListener.onSwitchRole(role.getFpid());
                    }
                });
                roles.addView(item);
            }
        });
    }

    private TextView text(String text) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextColor(Color.DKGRAY);
        box.addView(view);
        return view;
    }

    private void button(String text, View.OnClickListener listener) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setOnClickListener(listener);
        box.addView(button);
    }

    public interface OnViewClickListener {
        void onClick(RoleListView view, View clicked);
    }
}
