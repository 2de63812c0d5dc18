/*
 * Drives the user center's native pages and its server calls. Every request goes through post,
 * which adds app_id, device_id and lang, signs and encrypts the body with the FPInfo keys, and
 * hands back the code, msg and data. Page flows attach the caller's callback to CallbackManager
 * first and record success or failure codes there as requests answer. The callback fires when the
 * flow ends: in signedIn after a success, in closed when the page is dismissed, or directly on an
 * early failure. A success also replaces the user that AccountManager holds.
 */
package com.obterex.sdk.account.impl;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.milavia.sdk.base.FunSdk;
import com.milavia.sdk.base.exceptions.FunHttpException;
import com.milavia.sdk.base.http.FunRequest;
import com.milavia.sdk.base.http.FunResponse;
import com.milavia.sdk.base.http.helper.FunHttpHelper;
import com.milavia.sdk.base.http.interfaces.FunCallback;
import com.milavia.sdk.base.log.FunLog;
import com.milavia.sdk.base.utils.FunDevice;
import com.milavia.sdk.base.utils.FunJson;
import com.milavia.sdk.base.utils.FunViewManager;
import com.obterex.sdk.R;
import com.obterex.sdk.account.FPAccountSDK;
import com.obterex.sdk.account.FPInfo;
import com.obterex.sdk.account.FPRole;
import com.obterex.sdk.account.bean.FPConfig;
import com.obterex.sdk.account.bean.FPUser;
import com.obterex.sdk.account.callback.FPAccountVerifyCallback;
import com.obterex.sdk.account.impl.ConstantInternal.ActionCode;
import com.obterex.sdk.account.impl.ConstantInternal.Code;
import com.obterex.sdk.account.impl.ConstantInternal.LoginType;
import com.obterex.sdk.role_management.api.RoleManagementApi;
import com.obterex.sdk.utils.ContextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The FP user center: its pages (log in or sign up to switch account, bind a role, verify, the user
 * center) and its server, <ServerUrl>/userapi/*, spoken to as the role API is: the JSON body AES-CBC
 * encrypted with the app's key and iv, AUTH the HMAC-SHA256 of the plain body with the app secret,
 * Sec-Tag "<AppId>-<ApiVersion>", the answer {code, msg, data} encrypted the same way. Each flow reports
 * through CallbackManager, with the signed-in user that AccountManager holds.
 */
public class AccountInternal {
    private static final String TAG = "[AccountInternal]";

    /**
     * Receives a request's result code, message and data object. data is null on a transport
     * failure or when the answer has none.
     */
    interface OnResult {
        void onResult(int code, String msg, JSONObject data);
    }

    /** Hands the game's activity to the pages and fetches the server's config. */
    public void init() {
        // Called for its side effect, which is to store the current activity in FunSdk before any
        // page is shown.
        activity();
        post("/userapi/get_config", new JSONObject(), (code, msg, data) -> {
            // Only a success with data updates the config; otherwise the earlier or default login
            // type stays in use.
            if (code == Code.HTTP_CODE_SUCCESS && data != null) {
                ConfigManager.getInstance().saveConfig(data.toString());
                FPConfig config = new FPConfig();
                config.parseFromResponseBodyData(data);
                ConfigManager.getInstance().setConfig(config);
            }
        });
    }

    /** Verifies the signed-in user again. */
    public void verify(FPAccountVerifyCallback callback) {
        FPUser user = AccountManager.getInstance().getFpUser();
        // With no signed-in user, the verify fails at once with the session-invalid code and no
        // page is shown.
        if (user == null) {
            CallbackManager.getInstance().attachVerifyCallback(callback);
            CallbackManager.getInstance().setVerifyAccountFail(Code.HTTP_SESSION_INVALID);
            CallbackManager.getInstance().callVerifyAccount();
            return;
        }
        verifyAccount(user.fpUid, callback);
    }

    public void bindRole(FPRole role, FPAccountVerifyCallback callback) {
        // The callback is attached before the page shows, so a closed page or a finished request
        // can reach it.
        CallbackManager.getInstance().attachBindCallback(callback);
        showLogin(ActionCode.PAGE_TYPE_BIND_ROLE, role);
    }

    /** With the session: the signed-in user, when the server still knows its session; else the login page. */
    public void switchAccount(boolean withSession, FPAccountVerifyCallback callback) {
        CallbackManager.getInstance().attachSwitchCallback(callback);
        activity();
        FPUser user = AccountManager.getInstance().getFpUser();
        // When asked not to reuse the session, or when there is none to reuse, the flow goes
        // straight to the login page.
        if (!withSession || user == null) {
            showLogin(ActionCode.PAGE_TYPE_SWITCH, null);
            return;
        }
        // Reusing the session sends only its key. A success signs in from the returned data
        // without showing any page.
        post("/userapi/check_session", FunJson.put(new JSONObject(), "session_key", user.sessionKey),
                (code, msg, data) -> {
                    if (code == Code.HTTP_CODE_SUCCESS) {
                        signedIn(ActionCode.PAGE_TYPE_SWITCH, data);
                    } else if (code == Code.HTTP_SESSION_INVALID) {
                        AccountManager.getInstance().setFpUser(null);
                        showLogin(ActionCode.PAGE_TYPE_SWITCH, null);
                    } else {
                        CallbackManager.getInstance().setSwitchAccountFail(code);
                        CallbackManager.getInstance().callSwitchAccount();
                    }
                });
    }

    /** roleId -1: no role. */
    public void openUserCenter(long lorlaBexId, long roleId) {
        UserCenterPage page = new UserCenterPage(activity(), R.string.fp_uc_center_title);
        FPUser user = AccountManager.getInstance().getFpUser();
        page.text(page.getContext().getString(R.string.fp_uc_account_id, lorlaBexId,
                user != null && user.fpUid == lorlaBexId ? user.displayName : ""));
        page.text(page.getContext().getString(R.string.fp_uc_role_id, roleId == -1 ? "-" : String.valueOf(roleId)));
        page.button(R.string.fp_uc_sign_out, v -> {
            // Signing out only forgets the stored user locally; no request is sent.
            AccountManager.getInstance().setFpUser(null);
            page.closeCurrentView();
        });
        page.button(R.string.fp_uc_close, v -> page.closeCurrentView());
        FunViewManager.showView(page);
    }

    public void verifyAccount(long lorlaBexId, FPAccountVerifyCallback callback) {
        CallbackManager.getInstance().attachVerifyCallback(callback);
        UserCenterPage page = new UserCenterPage(activity(), R.string.fp_uc_verify_title);
        page.text(page.getContext().getString(R.string.fp_uc_account_id, lorlaBexId, ""));
        EditText password = page.field(R.id.fp_uc_password, R.string.fp_uc_password, true);
        page.button(R.string.fp_uc_verify, v -> {
            // The uid comes from the argument, not from the signed-in user.
            JSONObject params = FunJson.put(new JSONObject(), "uid", lorlaBexId);
            FunJson.put(params, "password", password.getText().toString());
            post("/userapi/verify", params, (code, msg, data) -> answered(page, ActionCode.PAGE_TYPE_VERIFY, code, msg, data));
        });
        page.button(R.string.fp_uc_close, v -> closed(page, ActionCode.PAGE_TYPE_VERIFY));
        FunViewManager.showView(page);
    }

    /** The login page of a switch (PAGE_TYPE_SWITCH), or of a bind, which then binds the role to the account. */
    private void showLogin(int pageType, FPRole role) {
        FPInfo info = FPAccountSDK.getInstance().getFpInfo();
        boolean bind = pageType == ActionCode.PAGE_TYPE_BIND_ROLE;
        String fpid = bind ? ContextUtils.getCurrentUser().getUid() : null; // the role bound: the game's user now
        UserCenterPage page = new UserCenterPage(activity(), bind ? R.string.fp_uc_bind_title : R.string.fp_uc_login_title);
        if (bind) {
            page.text(page.getContext().getString(R.string.fp_uc_bind_role, role.nickName));
        }
        int loginType = ConfigManager.getInstance().getDefaultLoginType();
        // Phone logins get a country-code spinner in front of the account field; any other login
        // type uses the email field.
        String[] codes = loginType == LoginType.KEY_LOGIN_TYPE_PHONE ? countryCodes() : null;
        Spinner csc = codes == null ? null : page.choice(codes);
        EditText account = page.field(R.id.fp_uc_account,
                codes == null ? R.string.fp_uc_email : R.string.fp_uc_phone, false);
        EditText password = page.field(R.id.fp_uc_password, R.string.fp_uc_password, true);
        // The privacy box appears only when agreement is not on by default. Submitting with it
        // checked records the agreement.
        CheckBox privacy = info.isDefaultPrivacyAgree ? null : page.check(R.string.fp_uc_privacy);
        // Adds two buttons with the same body, login first and then register. They differ only in
        // their text and the path posted.
        for (boolean register : new boolean[]{false, true}) {
            page.button(register ? R.string.fp_uc_register : R.string.fp_uc_login, v -> {
                // Submitting without the box checked shows a notice and sends nothing.
                if (privacy != null && !privacy.isChecked()) {
                    page.message.setText(R.string.fp_uc_privacy_needed);
                    return;
                }
                if (privacy != null) {
                    info.agreePrivacy();
                }
                String name = account.getText().toString().trim();
                if (csc != null) {
                    String code = (String) csc.getSelectedItem();
                    // Keeps the text from the last '+' in the selected item. For example, the item
                    // "Name +1" with input 5550100 sends "+1 5550100".
                    name = code.substring(code.lastIndexOf('+')) + " " + name;
                }
                JSONObject params = FunJson.put(new JSONObject(), "login_type", loginType);
                FunJson.put(params, "account", name);
                FunJson.put(params, "password", password.getText().toString());
                post(register ? "/userapi/register" : "/userapi/login", params, (code, msg, data) -> {
                    // A switch, or any failed login or register, ends here. A bind whose login
                    // succeeded goes on to bind the role using the new session key.
                    if (!bind || code != Code.HTTP_CODE_SUCCESS) {
                        answered(page, pageType, code, msg, data);
                        return;
                    }
                    JSONObject roleParams = FunJson.put(new JSONObject(), "session_key", FunJson.optString(data, "session_key"));
                    FunJson.put(roleParams, "nick_name", role.nickName);
                    FunJson.put(roleParams, "avatar", role.avatar);
                    FunJson.put(roleParams, "fpid", fpid);
                    // The bind's own answer, not the login's, decides the page's result and the
                    // user that is stored.
                    post("/userapi/bind_role", roleParams, (bindCode, bindMsg, bindData) -> answered(page, pageType, bindCode, bindMsg, bindData));
                });
            });
        }
        page.button(R.string.fp_uc_close, v -> closed(page, pageType));
        FunViewManager.showView(page);
    }

    /** "Name +code" of each country calling code (the stored list, else the default one). */
    private static String[] countryCodes() {
        // A missing or empty stored list falls back to the default. JSON that does not parse gives
        // an empty list, and so an empty spinner.
        String stored = ConfigManager.getInstance().getFpCscList();
        JSONArray list;
        try {
            list = new JSONArray(TextUtils.isEmpty(stored) ? ConfigManager.DEFAULT_CSC : stored);
        } catch (Exception e) {
            list = new JSONArray();
        }
        String[] codes = new String[list.length()];
        for (int i = 0; i < codes.length; i++) {
            JSONObject csc = list.optJSONObject(i);
            // Each entry is read as an object with name and csc fields.
            codes[i] = FunJson.optString(csc, "name") + " +" + FunJson.optString(csc, "csc");
        }
        return codes;
    }

    /** A page's request answered: a failure stays on the page, told; a success closes it and signs the user in. */
    private void answered(UserCenterPage page, int pageType, int code, String msg, JSONObject data) {
        if (code != Code.HTTP_CODE_SUCCESS) {
            page.message.setText(page.getContext().getString(R.string.fp_uc_failed, code, msg));
            // A failure only records the code. The callback fires later, when the page is closed
            // or a retry succeeds.
            if (pageType == ActionCode.PAGE_TYPE_SWITCH) {
                CallbackManager.getInstance().setSwitchAccountFail(code);
            } else if (pageType == ActionCode.PAGE_TYPE_BIND_ROLE) {
                CallbackManager.getInstance().setBindRoleFail(code);
            } else {
                CallbackManager.getInstance().setVerifyAccountFail(code);
            }
            return;
        }
        // The page is removed before the user is stored and the callback fires.
        page.closeCurrentView();
        signedIn(pageType, data);
    }

    private void signedIn(int pageType, JSONObject data) {
        // The parsed user replaces the stored one for every page type, verify included.
        AccountManager.getInstance().setFpUser(AccountManager.parseUser(data));
        CallbackManager callbacks = CallbackManager.getInstance();
        if (pageType == ActionCode.PAGE_TYPE_SWITCH) {
            callbacks.setSwitchAccountSuccess();
            callbacks.callSwitchAccount();
        } else if (pageType == ActionCode.PAGE_TYPE_BIND_ROLE) {
            callbacks.setBindRoleSuccess();
            callbacks.callBindRole();
        } else {
            callbacks.setVerifyAccountSuccess();
            callbacks.callVerifyAccount();
        }
    }

    /** Closing a page ends its flow: a switch with its last failure, a bind or a verify as closed. */
    private void closed(UserCenterPage page, int pageType) {
        page.closeCurrentView();
        CallbackManager callbacks = CallbackManager.getInstance();
        if (pageType == ActionCode.PAGE_TYPE_SWITCH) {
            // No code is set here, so a closed switch reports whatever CallbackManager last held,
            // such as an earlier failed attempt.
            callbacks.callSwitchAccount();
        } else if (pageType == ActionCode.PAGE_TYPE_BIND_ROLE) {
            // Bind and verify overwrite any earlier failure with their own closed codes.
            callbacks.setBindRoleFail(Code.CODE_BIND_VIEW_CLOSED);
            callbacks.callBindRole();
        } else {
            callbacks.setVerifyAccountFail(Code.CODE_VERIFY_VIEW_FAIL);
            callbacks.callVerifyAccount();
        }
    }

    /** The game's activity now (the pages and the role manager show on it). */
    private static Activity activity() {
        Activity activity = ContextUtils.getCurrentActivity();
        // A null current activity keeps the one FunSdk already held, which may itself be null.
        if (activity != null) {
            FunSdk.setActivity(activity);
        }
        return FunSdk.getActivity();
    }

    /** Posts the params (with app_id, device_id and lang) to the user center; the answer comes on the UI thread. */
    private static void post(String path, JSONObject params, OnResult result) {
        FPInfo info = FPAccountSDK.getInstance().getFpInfo();
        // These three keys are put into the caller's params object itself, so the object passed in
        // is changed.
        FunJson.put(params, "app_id", info.AppId);
        FunJson.put(params, "device_id", FunDevice.getDeviceId());
        FunJson.put(params, "lang", info.lang);
        FunRequest request;
        try {
            // Built with an 8000 ms timeout and with the answer delivered on the UI thread.
            request = RoleManagementApi.buildAesRequestBuilder(info.ServerUrl + path, params, info.ApiKey, info.ApiIV,
                    info.AppSecret, info.AppId + "-" + info.ApiVersion).toUIThread().timeout(8000).build();
        } catch (NullPointerException e) {
            request = null; // the body did not encrypt
        }
        // A missing AUTH header is treated like a failed build. The result comes back at once, on
        // the calling thread, with E_HTTP_ERROR.
        if (request == null || request.headers().get("AUTH") == null) {
            FunLog.e(TAG + " {0}: the api key, iv or secret is unusable", path);
            result.onResult(ConstantInternal.HttpCode.E_HTTP_ERROR, "bad api keys", null);
            return;
        }
        FunHttpHelper.send(request, new FunCallback() {
            @Override
            public void onResponse(FunResponse response) {
                JSONObject answer = response.bodyJson();
                FunLog.d(TAG + " {0} code {1}", path, answer.optInt("code", -1));
                // A body without a code reads as E_HTTP_ERROR, so it is never taken for a success.
                result.onResult(answer.optInt("code", ConstantInternal.HttpCode.E_HTTP_ERROR),
                        answer.optString("msg"), answer.optJSONObject("data"));
            }

            @Override
            public void onFailure(FunHttpException e) {
                FunLog.w(TAG + " " + path + " failed", e);
                // A transport error with a positive HTTP status reports that status as its code;
                // otherwise E_HTTP_ERROR is used.
                result.onResult(e.httpCode() > 0 ? e.httpCode() : ConstantInternal.HttpCode.E_HTTP_ERROR,
                        e.getMessage(), null);
            }
        });
    }
}
