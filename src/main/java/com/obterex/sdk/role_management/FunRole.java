/*
 * Holds one process-wide role manager that keeps the SDK's Config and opens a role list screen for
 * a given user. init must run first: getConfig returns null until then, and the request code reads
 * its server URL, app id and keys from that config. showRoleManager turns a user JSON string into
 * an FPUser. Then, on the UI thread, it builds a RoleListView, wires the view's events to the
 * caller's OnRoleCallback and to click reports, and shows it. closeRoleManager closes the view
 * opened most recently.
 */
package com.obterex.sdk.role_management;

import android.content.Context;

import com.milavia.sdk.base.utils.FunBiUtils;
import com.milavia.sdk.base.utils.FunJson;
import com.milavia.sdk.base.utils.FunViewManager;
import com.milavia.sdk.base.utils.thread.ThreadUtil;
import com.obterex.sdk.role_management.bean.Config;
import com.obterex.sdk.role_management.bean.FPUser;
import com.obterex.sdk.role_management.interfaces.OnRoleCallback;
import com.obterex.sdk.role_management.interfaces.OnSwitchRoleListener;
import com.obterex.sdk.role_management.view.RoleListView;

import org.json.JSONObject;

public class FunRole {

    /**
     * Created lazily by getInstance; the synchronized accessor keeps two threads from each
     * creating one.
     */
    private static FunRole instance;

    /**
     * The view shown most recently, kept so closeRoleManager can close it; each showRoleManager
     * call replaces it.
     */
    private RoleListView roleListView;
    public static final String VIEW_GROUP = FunRole.class.getName();

    private Config config;

    public static synchronized FunRole getInstance() {
        if (instance == null) {
            instance = new FunRole();
        }
        return instance;
    }

    private FunRole() {
    }

    public void init(Context context, String config) {
        // No key is checked here; a missing one is passed on as whatever FunJson.optString gives
        // for it.
        JSONObject object = FunJson.toJObject(config);
        init(context, new Config()
                .setAppId(FunJson.optString(object, "app_id"))
                .setServerUrl(FunJson.optString(object, "base_url"))
                .setApiIv(FunJson.optString(object, "api_iv"))
                .setApiKey(FunJson.optString(object, "api_key"))
                .setAppSecret(FunJson.optString(object, "app_secret"))
                .setLang(FunJson.optString(object, "lang"))
        );
    }

    public void init(Context context, Config config) {
        this.config = config;
    }

    public void showRoleManager(Context context, String userJson, OnRoleCallback callback) {
        JSONObject json = FunJson.toJObject(userJson);
        FPUser user = new FPUser();
        user.setFpUid(FunJson.optLong(json, "fp_uid"));
        user.setSessionKey(FunJson.optString(json, "session_key"));
        user.setAccountAvatar(FunJson.optString(json, "account_avatar"));
        user.setAccountName(FunJson.optString(json, "account_name"));
        // The role logged in now comes from the "fpid" key, while the account id comes from
        // "fp_uid".
        user.setLoggedRoleId(FunJson.optLong(json, "fpid"));
        showRoleManager(context, user, callback);
    }

    public void showRoleManager(Context context, FPUser user, OnRoleCallback callback) {
        // A null user ends the flow at once as a cancel, and no view is created.
        if (user == null) {
            if (callback != null) {
                callback.onCancel();
            }
            return;
        }
        // The view is created and shown inside this UI-thread task, so this method can return
        // before the view exists, and the callbacks fire later.
        ThreadUtil.runOnUI(() -> {
            roleListView = RoleListView.create(context);
            // If create gives no view, the caller sees a cancel, the same as for a null user.
            if (roleListView == null) {
                if (callback != null) {
                    callback.onCancel();
                }
                return;
            }
            // A click on the view closes it first, then tells the caller to switch account, then
            // reports a "change_account" click with the account uid.
            roleListView.setOnClickListener((view, viewClicked) -> {
                view.closeCurrentView();
                if (callback != null) callback.onSwitchAccount();
                FunBiUtils.clickSwitchRoleManager("change_account", String.valueOf(user.getFpUid()));
            })
                    .setOnSwitchRoleListener(new OnSwitchRoleListener() {
                        @Override
                        public void onSwitchRole(long roleFpid) {
                            // The chosen role id goes to the caller along with the same user
                            // object; this listener does not close the view itself.
                            if (callback != null) callback.onSwitchRole(roleFpid, user);
                            FunBiUtils.clickSwitchRoleManager("change_role", String.valueOf(user.getFpUid()));
                        }

                        @Override
                        public void onCancel() {
                            if (callback != null) callback.onCancel();
                            FunBiUtils.clickSwitchRoleManager("close_page", String.valueOf(user.getFpUid()));
                        }
                    });

            // The user data is set before showView, so the view has the user when it is shown.
            roleListView.setUserData(user);
            FunViewManager.showView(roleListView);
        });
    }

    public void closeRoleManager(){
        // Does nothing if no view has been created yet.
        if (roleListView != null){
            roleListView.closeCurrentView();
        }
    }
    public Config getConfig() {
        return config;
    }
}
