package com.obterex.sdk.account;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obterex.sdk.BaseModule;
import com.obterex.sdk.ObterexCallback;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.account.views.WindowManager;
import com.obterex.sdk.bi.ObterexBi;
import com.obterex.sdk.internal.ObterexJsonRequest;
import com.obterex.sdk.internal.JobQueue;
import com.obterex.sdk.social.facebook.ObterexFacebookHelper;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.DeviceUtils;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.sdk.utils.NetworkUtils;
import com.lorlabex.kgsocial.KGSocial;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.ui.account.KGUIAccount;
import com.lorlabex.ui.account.user.CurrentRoleListData;
import com.lorlabex.ui.account.user.KGUIAccountUserData;
import com.lorlabex.ui.account.user.KGUIStatus;
import com.lorlabex.ui.account.user.LorlaBexUserData;
import com.lorlabex.ui.account.user.RoleData;
import com.lorlabex.ui.account.user.SocialType;
import com.lorlabex.ui.account.user.SocialUserData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry class for ObterexAccount.
 */
public class ObterexAccount extends BaseModule implements KGUIAccount.KGUIAccountCallback {
    public static final String LOG_TAG = ObterexAccount.class.getSimpleName();

    private static final String KEY_SESSION_REFRESH_FLAG = "OBTEREX_ACCOUNT_SESSION_REFRESH_FLAG";
    private static final String KEY_RECENTLY_SESSION = "CONTEXT_UTILS_RECENTLY_SESSION";
    public static final String KEY_KG_ACCOUNT_INFO = "LORLABEX_ACCOUNT_INFO";

    private static Set<ObterexAccountType> availableAccountTypes;
    /**
     * Holds delegate calls deferred while the user center is open. They are drained by
     * runJobsInQueue.
     */
    private static final JobQueue jobQueue = new JobQueue();
    private static final ObterexAccount instance = new ObterexAccount();

    private boolean enableWelcomeMessage  = true;
    private boolean enableForceBinding  = false;
    /**
     * Default of 3 days in milliseconds: 3*24*3600*1000 = 259,200,000. This still fits in int
     * before being widened to long.
     */
    private long forceBindingAfterMillis = 3*24*3600*1000;
    private boolean forceBindingFlag;
    private boolean enableBindAccountInUserCenter  = true;
    private boolean enableSwitchAccountInUserCenter  = true;
    private boolean enableLogoutInUserCenter  = true;
    private boolean enableSwitchToBoundAccount  = true;
    private boolean enableChangePassword  = true;
    private boolean enableFanpage  = false;
    private boolean enableCheckSession = true;
    private String fanpageUrl;

    public long accountCacheTimeout = 0;
    public boolean accountSessionRefreshable = false;
    /**
     * Routes login failures to onSwitchAccountError and keeps onLogout from reporting a logout
     * during a switch.
     */
    public boolean isSwitchAccountLogin = false;
    public boolean isUseUIAccount = false;

    private Delegate delegate;

    public static ObterexAccount getInstance() {
        return instance;
    }

    /**
     * A second call is ignored. Keys missing from the config keep the defaults above. A value of
     * the wrong type throws out of this method before moduleInitialized is set.
     */
    @Override
    public void initialize(JSONObject moduleConfig) throws Exception {
        if (isModuleInitialized()) {
            KGLog.w(LOG_TAG, "ObterexAccount.initialize() is called more than once, please check your codes.");
            return;
        }

        if (moduleConfig.has("enable_welcome_msg")) {
            enableWelcomeMessage = moduleConfig.getBoolean("enable_welcome_msg");
        }

        // force_binding_after_seconds is read only when enable_force_binding_window is present.
        if (moduleConfig.has("enable_force_binding_window")) {
            enableForceBinding = moduleConfig.getBoolean("enable_force_binding_window");

            if (moduleConfig.has("force_binding_after_seconds")) {
                long forceBindingAfterSeconds = moduleConfig.getLong("force_binding_after_seconds");
                // The multiply is done in long, so large second counts do not overflow. For
                // example, 86,400 s becomes 86,400,000 ms.
                forceBindingAfterMillis = forceBindingAfterSeconds*1000;
            }
        }

        if (moduleConfig.has("enable_bind_account")) {
            enableBindAccountInUserCenter = moduleConfig.getBoolean("enable_bind_account");
        }

        if (moduleConfig.has("enable_switch_account")) {
            enableSwitchAccountInUserCenter = moduleConfig.getBoolean("enable_switch_account");
        }

        if (moduleConfig.has("enable_change_password")) {
            enableChangePassword = moduleConfig.getBoolean("enable_change_password");
        }

        if (moduleConfig.has("enable_logout")) {
            enableLogoutInUserCenter = moduleConfig.getBoolean("enable_logout");
        }

        if (moduleConfig.has("enable_switch_to_bound_account")) {
            enableSwitchToBoundAccount = moduleConfig.getBoolean("enable_switch_to_bound_account");
        }

        // Fanpage settings are applied only when both keys are present. Either key alone is
        // ignored.
        if (moduleConfig.has("enable_fanpage")
                && moduleConfig.has("fanpage_url")) {
            enableFanpage = moduleConfig.getBoolean("enable_fanpage");
            fanpageUrl = moduleConfig.getString("fanpage_url");
        }

        if (moduleConfig.has("enable_check_session")) {
            enableCheckSession = moduleConfig.getBoolean("enable_check_session");
        }

        // The config and the initialized flag are stored only after every key has parsed.
        this.moduleConfig = moduleConfig;
        moduleInitialized = true;
        ObterexLoginHelp.getInstance().init(ObterexSdk.fpUserCenter);
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    public void openSession() {
        // The delegate is a precondition. Most callbacks in this class call it without a null
        // check.
        if (this.delegate == null) {
            KGLog.e(LOG_TAG, "Delegate not set, please call setDelegate() first.");
            return;
        }

        ObterexSession.getInstance().open();
    }

    public void login() {
        login(null, null);
    }

    public void getCurrentUserSocialInfo () {
        getCurrentUserSocialInfo(null);
    }

    /**
     * The raw social info JSON goes to the delegate first. The UI account data is updated only
     * when the account manager UI is in use.
     */
    public void getCurrentUserSocialInfo (final RequestHelper.OnRequestListener callback) {
        KGLog.i(LOG_TAG, "getCurrentUserSocialInfo: ");
        Map<String, String> params = new HashMap<>();
        params.put("method", "get_social_info");

        String authToken = getSession().getAuthToken();
        params.put("auth_token", authToken);

        RequestHelper.request(params, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    KGLog.i("[sdk-log-account]","[ObterexAccount | getCurrentUserSocialInfo] ==> ", response);
                    if (response.has("social_infos")) {
                        JSONArray infos = response.getJSONArray("social_infos");
                        delegate.onGetCurrentUserSocialInfo(getSession().getFpid(),infos.toString());

                        List<SocialUserData> socialList = new ArrayList<>();
                        for (int index = 0;index < infos.length(); index++) {
                            JSONObject info = infos.getJSONObject(index);
                            if (info != null) {
                                String socialType = info.getString("social_type");
                                String socialId = info.getString("social_id");
                                ObterexAccountType accountType = ObterexAccountType.fromString(socialType);
                                SocialType kgType = null;

                                // Twitter and unrecognized types map to no SocialType and are
                                // skipped.
                                if (accountType == ObterexAccountType.Facebook) {
                                    kgType = SocialType.Facebook;
                                } else if (accountType == ObterexAccountType.GooglePlus) {
                                    kgType = SocialType.Google;
                                } else if (accountType == ObterexAccountType.VK) {
                                    kgType = SocialType.VK;
                                } else if (accountType == ObterexAccountType.WeChat) {
                                    kgType = SocialType.Wechat;
                                } else if (accountType == ObterexAccountType.LorlaBex) {
                                    kgType = SocialType.LorlaBex;
                                }

                                if (kgType != null) {
                                    SocialUserData socialUserData = new SocialUserData(kgType);
                                    socialUserData.update(socialId, null);

                                    socialList.add(socialUserData);
                                }
                            }
                        }
                        // Once, with every entry (none clears what was kept).
                        getSession().updateSocialInfo(socialList, true);

                        if (callback != null) {
                            callback.onSuccess(response);
                        }

                        if (!isUseUIAccount) {
                            return;
                        }

                        boolean isResetRefresh = false;

                        int length = infos.length();
                        KGUIAccountUserData uiAccountUserData = KGUIAccount.getInstance().getKGUIAccountData();
                        // The UI social list is reset before the server entries are applied. A
                        // type missing from the response therefore ends up unbound in the UI.
                        uiAccountUserData.resetSocialList();
                        SocialUserData kgSocialUserData;
                        for (int i=0;i<length;i++) {
                            JSONObject obj = infos.getJSONObject(i);
                            String socialType = obj.getString("social_type");
                            String socialId = obj.getString("social_id");
                            ObterexAccountType accountType = ObterexAccountType.fromString(socialType);
                            SocialType kgType = null;

                            if (accountType == ObterexAccountType.Facebook) {
                                kgType = SocialType.Facebook;
                            } else if (accountType == ObterexAccountType.GooglePlus) {
                                kgType = SocialType.Google;
                            } else if (accountType == ObterexAccountType.VK) {
                                kgType = SocialType.VK;
                            } else if (accountType == ObterexAccountType.WeChat) {
                                kgType = SocialType.Wechat;
                            } else if (accountType == ObterexAccountType.LorlaBex) {
                                kgType = SocialType.LorlaBex;
                            }

                            if (kgType != null) {
                                kgSocialUserData = uiAccountUserData.getSocialUserDataByType(kgType);
                                kgSocialUserData.setSocialId(socialId);

                                isResetRefresh = true;
                            }
                        }

                        // The UI is notified only when at least one known type was applied.
                        if (isResetRefresh) {
                            uiAccountUserData.notifyUpdate();
                        }
                    }
                } catch (Exception e) {
                    KGLog.w("[sdk-log-account]","[ObterexAccount | getCurrentUserSocialInfo] ==> data parse failed", e);
                    delegate.onGetCurrentUserSocialInfo(getSession().getFpid(),null);
                }

            }

            @Override
            public void onError(ObterexError error) {
                if (callback != null) {
                    callback.onError(error);
                }

                KGLog.w("[sdk-log-account]","[ObterexAccount | getCurrentUserSocialInfo | onError] ==> " + error.getErrorMsg());
                delegate.onGetCurrentUserSocialInfo(getSession().getFpid(),null);
            }
        });
    }

    /**
     * Log the user in with designated account type.
     * @param accountType the account type to use for login
     */
    public void login(ObterexAccountType accountType) {
        login(accountType, null);
    }
    /**
     * The checks run in this order: already logged in (no-op), then session not open (logged and
     * ignored), then null type (shows the login window), then LorlaBex, social, and other types.
     */
    public void login(final ObterexAccountType accountType, Map<String, String> accountCredential) {
        if (isUserLoggedIn()) {
            KGLog.i("[sdk-log]", "[ObterexAccount|login]==> isUserLoggedIn = true");
            return;
        }

        if (!getSession().isOpened()) {
            KGLog.e(LOG_TAG, "Session not open, please call openSession() first().");
            return;
        }

        if (accountType == null) {
            WindowManager.getInstance().showLogin();
            return;
        }

        if (accountType == ObterexAccountType.LorlaBex) {
            lorlaBexAccountLogin(accountType);
            return;
        }

        if (accountType.getGroup().equals(ObterexAccountType.Group.Social)) {
            final Bundle param = new Bundle();
            param.putString("social_type", accountType.getSocialType());
            ObterexSdk.callApi("Social.login", param, new ObterexCallback() {
                @Override
                public void onSuccess(JSONObject result) {
                    KGLog.i(LOG_TAG, "Social Login Success uid = ", result.optString("uid"));
                    try {
                        Map<String, String> params = new HashMap<>();
                        params.put("method", "social_login");
                        params.put("social_type", accountType.getSocialPlatform());
                        // Social platform ids are "<platform>:<uid>". The same string appears in
                        // platform_id and in the encoded socialId.
                        params.put("platform_id", String.format("%s:%s", accountType.getSocialPlatform(), result.getString("uid")));
                        params.put("access_token", result.getString("access_token"));
                        if (result.has("email")) {
                            params.put("platform_email", result.getString("email"));
                        }
                        JSONObject userInfo = new JSONObject();
                        userInfo.put("socialType", accountType.getSocialPlatform());
                        userInfo.put("socialId", String.format("%s:%s", accountType.getSocialPlatform(), result.getString("uid")));

                        if (result.has("name")) {
                            params.put("platform_name", result.getString("name"));
                            userInfo.put("socialName", result.getString("name"));
                        }

                        // The user info travels as Base64 of its JSON text. NO_WRAP keeps the
                        // value on one line for use as a request parameter.
                        params.put("platform_user_info", Base64.encodeToString(userInfo.toString().getBytes(), Base64.NO_WRAP));
                        getSession().authenticate(accountType, params);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        //用于UIAccount中的
                        String socialType = param.getString("social_type");
                        // The Bundle holds accountType.getSocialType(). Social types go to
                        // switchOtherSocialAccountFailed and LorlaBex to switchRoleFailed, and
                        // both return early unless the UI account is in use.
                        if (ObterexAccountType.Facebook.name().equals(socialType)
                                || ObterexAccountType.GooglePlus.name().equals(socialType)
                                || ObterexAccountType.VK.name().equals(socialType)
                                || ObterexAccountType.WeChat.name().equals(socialType)
                                || ObterexAccountType.Twitter.name().equals(socialType)) {
                            ObterexAccount.getInstance().switchOtherSocialAccountFailed(ObterexError.ErrorUnspecific);
                        } else if (ObterexAccountType.LorlaBex.name().equals(socialType)) {
                            ObterexAccount.getInstance().switchRoleFailed(ObterexError.ErrorUnspecific);
                        }

                        // The failure is reported as a login error for a plain login, or as a
                        // switch error for a switch started by switchAccount. The switch error
                        // restores the previous session.
                        if (!isSwitchAccountLogin) {
                            KGLog.i(LOG_TAG, "[ObterexAccount | login | catch] ==> onLoginError");
                            onLoginError(ObterexError.ErrorUnspecific);
                        } else {
                            KGLog.i(LOG_TAG, "[ObterexAccount | login | catch] ==> onSwitchAccountError");
                            onSwitchAccountError(ObterexError.ErrorUnspecific);
                        }

                        // Reset on every failure so that the next login attempt is treated as a
                        // plain login.
                        isSwitchAccountLogin = false;
                    }
                }

                @Override
                public void onError(ObterexError error) {
                    // A user cancel is not written to the monitoring log. It still reaches the UI
                    // and the login or switch error callbacks below.
                    if (error != ObterexError.UserCanceledAction) {
                        JSONObject errorObj = new JSONObject();
                        JsonUtil.put(errorObj, "error_code", error.getIntValue());
                        JsonUtil.put(errorObj, "error_message", error.getErrorMsg());
                        JsonUtil.put(errorObj, "channel", accountType.getSocialPlatform());
                        ObterexBi.getInstance().traceMonitoringLog("social_auth", errorObj.toString());
                    }
                    //用于UIAccount中的
                    String socialType = param.getString("social_type");
                    if (ObterexAccountType.Facebook.name().equals(socialType)
                            || ObterexAccountType.GooglePlus.name().equals(socialType)
                            || ObterexAccountType.VK.name().equals(socialType)
                            || ObterexAccountType.WeChat.name().equals(socialType)
                            || ObterexAccountType.Twitter.name().equals(socialType)) {
                        ObterexAccount.getInstance().switchOtherSocialAccountFailed(error);
                    } else if (ObterexAccountType.LorlaBex.name().equals(socialType)) {
                        ObterexAccount.getInstance().switchRoleFailed(error);
                    }

                    if (!isSwitchAccountLogin) {
                        KGLog.w(LOG_TAG, "[ObterexAccount | login | onError] ==> onLoginError");
                        onLoginError(error);
                    } else {
                        KGLog.w(LOG_TAG, "[ObterexAccount | login | onError] ==> onSwitchAccountError");
                        onSwitchAccountError(error);
                    }

                    isSwitchAccountLogin = false;
                }
            });
        } else {
            // The caller's map is reused and gets "method" written into it.
            if (accountCredential == null) {
                accountCredential = new HashMap<>();
            }

            accountCredential.put("method", "login");
            getSession().authenticate(accountType, accountCredential);
        }
    }

    /**
     * Unlike the social path, this one also forwards fpid and level when the LorlaBex login
     * returns them.
     */
    private void lorlaBexAccountLogin(final ObterexAccountType accountType) {
        ObterexLoginHelp.getInstance().login(new ObterexCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                try {
                    Map<String, String> params = new HashMap<>();
                    params.put("method", "social_login");
                    params.put("social_type", accountType.getSocialPlatform());
                    params.put("platform_id", String.format("%s:%s", accountType.getSocialPlatform(), result.getString("uid")));
                    params.put("access_token", result.getString("access_token"));
                    if (result.has("email")) {
                        params.put("platform_email", result.getString("email"));
                    }

                    if (result.has("fpid")) {
                        params.put("fpid",result.getString("fpid"));
                    }

                    JSONObject userInfo = new JSONObject();
                    userInfo.put("socialType", accountType.getSocialPlatform());
                    userInfo.put("socialId", String.format("%s:%s", accountType.getSocialPlatform(), result.getString("uid")));

                    if (result.has("name")) {
                        params.put("platform_name", result.getString("name"));
                        userInfo.put("socialName", result.getString("name"));
                    }

                    if (result.has("level")) {
                        userInfo.put("level", result.getString("level"));
                    }

                    params.put("platform_user_info", Base64.encodeToString(userInfo.toString().getBytes(), Base64.NO_WRAP));
                    getSession().authenticate(accountType, params);
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (!isSwitchAccountLogin) {
                        onLoginError(ObterexError.ErrorUnspecific);
                    } else {
                        onSwitchAccountError(ObterexError.ErrorUnspecific);
                    }

                    isSwitchAccountLogin = false;
                }
            }

            @Override
            public void onError(ObterexError error) {
                if (error != ObterexError.UserCanceledAction) {
                    JSONObject errorObj = new JSONObject();
                    JsonUtil.put(errorObj, "error_code", error.getIntValue());
                    JsonUtil.put(errorObj, "error_message", error.getErrorMsg());
                    JsonUtil.put(errorObj, "channel", accountType.getSocialPlatform());
                    ObterexBi.getInstance().traceMonitoringLog("social_auth", errorObj.toString());
                }

                if (!isSwitchAccountLogin) {
                    onLoginError(error);
                } else {
                    onSwitchAccountError(error);
                }

                isSwitchAccountLogin = false;
            }
        });
    }

    /**
     * login with current account type
     */
    private void loginWithCurrentAccountType() {
        Map<String, String> accountCredential = new HashMap<>();
        accountCredential.put("method", getSession().getAccountType().getApi());

        // An Express login sends only the method. Other types also send the stored platform id and
        // whichever of email, name and token are set.
        if (getSession().getAccountType() != ObterexAccountType.Express) {
            accountCredential.put("platform_id", getSession().getSnsId());
            if (getSession().getEmail() != null) {
                accountCredential.put("platform_email", getSession().getEmail());
            }
            if (getSession().getSnsName() != null) {
                accountCredential.put("platform_name", getSession().getSnsName());
            }
            if (getSession().getSnsAccessToken() != null) {
                accountCredential.put("access_token", getSession().getSnsAccessToken());
            }
        }

        RequestHelper.request(accountCredential, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject data) {
                try {

                    getSession().setFpid(data.getString("fpid"));
                    getSession().setSessionKey(data.getString("session_key"));

                    // The server time is kept as a string under fp_session_ts when the response
                    // provides it.
                    if (data.has("server_time")){
                        LocalStorageUtils.save("fp_session_ts", data.getString("server_time"));
                    }
                    // The expiry is absolute, in seconds: now plus the server's lifetime. For
                    // example, now = 1,000 s with session_expire_in = 3,600 gives 4,600.
                    long currentTimeSeconds = System.currentTimeMillis() / 1000;
                    getSession().setExpireOn(currentTimeSeconds + data.getLong("session_expire_in"));

                    getSession().state = ObterexSession.State.Active;
                    getSession().save();
                    onLoginSuccess(getSession());
                } catch (JSONException e) {
                    e.printStackTrace();
                    onLoginError(ObterexError.FailedToParseAccountResponse);
                }
            }

            @Override
            public void onError(ObterexError error) {
                onLoginError(error);
            }
        });
    }

    /**
     * Create a new email account and log the user in.
     * @param email 邮箱
     * @param password 密码
     */
    public void register(String email, String password) {
        if (isUserLoggedIn()) {
            KGLog.e(LOG_TAG, "User has already logged in, try to logout first.");
            return;
        }

        if (!getSession().isOpened()) {
            KGLog.e(LOG_TAG, "Session not open, please call openSession() first.");
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("method", "signup");
        params.put("email", email);
        params.put("password", password);

        getSession().authenticate(ObterexAccountType.Email, params);
    }

    /**
     * Create a new express account and log it in.
     */
    public void createNewExpressAccount() {
        // A new guid, the md5 of Android ID plus current millis, is stored before the Express
        // login. Every call yields a different value.
        LocalStorageUtils.save("guid",DeviceUtils.md5(DeviceUtils.getAndroidId(ContextUtils.getCurrentActivity())+System.currentTimeMillis()));
        login(ObterexAccountType.Express);
    }

    public void logout() {
        ObterexSession session = getSession();
        ObterexAccountType accountType = session.getAccountType();

        if (ObterexSdk.isSupportFacebookService) {
            KGLog.i(LOG_TAG, "ObterexAccount logout: facebook logout");
            ObterexFacebookHelper.getInstance().logout();
        }

        if (accountType != null && ObterexAccountType.Group.Social.equals(accountType.getGroup())) {
            Bundle param = new Bundle();
            param.putString("social_type", accountType.getSocialType());
            ObterexSdk.callApi("Social.logout", new Class[]{Bundle.class}, param);
        }

        session.logout();
    }

    public void bind() {
        bind(null, null);
    }

    public void bind(ObterexAccountType accountType) {
        bind(accountType, null);
    }

    public void bind(final ObterexAccountType accountType, Map<String, String> accountCredential) {
        if (!isUserLoggedIn()) {
            KGLog.e(LOG_TAG, "User is not logged in.");
            return;
        }

        if (accountType == null) {
            WindowManager.getInstance().showBind();
            return;
        }

        if (accountType == ObterexAccountType.LorlaBex) {
            lorlaBexAccountBind(accountType, accountCredential);
            return;
        }

        // An Express account cannot be bound, so the request is rejected with a generic bind
        // error.
        if (accountType.equals(ObterexAccountType.Express)) {
            onBindAccountError(ObterexError.ErrorUnspecific);
        } else if (accountType.getGroup().equals(ObterexAccountType.Group.Social)) {
            final Bundle param = new Bundle();
            param.putString("social_type", accountType.getSocialType());

            // Any active Facebook session is ended before every social bind, whichever social type
            // is being bound.
            if (ObterexSdk.isSupportFacebookService) {
                KGLog.i(LOG_TAG, "ObterexAccount bind: facebook logout");
                ObterexFacebookHelper.getInstance().logout();
            }

            ObterexSdk.callApi("Social.login", param, new ObterexCallback() {
                @Override
                public void onSuccess(JSONObject result) {
                    try {
                        KGLog.i(LOG_TAG, "Social Login Success uid = ", result.optString("uid"));
                        Map<String, String> params = new HashMap<>();
                        params.put("method", "bind");
                        params.put("auth_token", getSession().getAuthToken());
                        params.put("platform_id", String.format("%s:%s", accountType.getSocialPlatform(), result.getString("uid")));
                        params.put("access_token", result.getString("access_token"));

                        if (result.has("email")) {
                            params.put("platform_email", result.getString("email"));
                        }

                        JSONObject userInfo = new JSONObject();
                        userInfo.put("socialType", accountType.getSocialPlatform());
                        userInfo.put("socialId", String.format("%s:%s", accountType.getSocialPlatform(), result.getString("uid")));

                        if (result.has("name")) {
                            params.put("platform_name", result.getString("name"));
                            userInfo.put("socialName", result.getString("name"));
                        }

                        params.put("platform_user_info", Base64.encodeToString(userInfo.toString().getBytes(), Base64.NO_WRAP));
                        getSession().authenticate(accountType, params);
                    } catch (JSONException e) {
                        KGLog.e("[sdk-log-account]",
                                "[ObterexAccount|bind|onSuccess]==> bind failed: ", e);

                        bindOtherAccountFailed(ObterexError.FailedToBindWithSocialID);
                        onBindAccountError(ObterexError.FailedToBindWithSocialID);
                    }
                }

                @Override
                public void onError(ObterexError error) {
                    KGLog.e(LOG_TAG, "ObterexSdk CallApi Social.login error = " + error.toString());
                    if (ObterexError.UserCanceledAction != error) {
                        JSONObject errorObj = new JSONObject();
                        JsonUtil.put(errorObj, "error_code", error.getIntValue());
                        JsonUtil.put(errorObj, "error_message", error.getErrorMsg());
                        JsonUtil.put(errorObj, "channel", accountType.getSocialPlatform());
                        ObterexBi.getInstance().traceMonitoringLog("social_auth", errorObj.toString());
                    }

                    bindOtherAccountFailed(ObterexError.FailedToBindWithSocialID);
                    onBindAccountError(ObterexError.FailedToBindWithSocialID);
                }
            });
        } else {
            if (accountCredential == null) {
                accountCredential = new HashMap<>();
            }

            // A non-social bind is sent as a signup that carries the current fpid.
            accountCredential.put("method", "signup");
            accountCredential.put("fpid", getSession().getFpid());
            getSession().authenticate(accountType, accountCredential);
        }
    }

    private void lorlaBexAccountBind(final ObterexAccountType accountType, Map<String, String> accountCredential) {
        String loginMethod = null;
        if (accountCredential != null) {
            // The login method is taken from the credentials only when a map is given. Otherwise
            // null is passed.
            loginMethod = accountCredential.get("KGLoginMethod");
        }

        ObterexLoginHelp.getInstance().auth(loginMethod, new ObterexCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                KGLog.i(LOG_TAG, "Social Login Success uid = ", result.optString("uid"));
                try {
                    Map<String, String> params = new HashMap<>();
                    params.put("method", "bind");
                    params.put("auth_token", getSession().getAuthToken());
                    params.put("platform_id", String.format("%s:%s", accountType.getSocialPlatform(), result.getString("uid")));
                    params.put("access_token", result.getString("access_token"));
                    if (result.has("email")) {
                        params.put("platform_email", result.getString("email"));
                    }

                    JSONObject userInfo = new JSONObject();
                    userInfo.put("socialType", accountType.getSocialPlatform());
                    userInfo.put("socialId", String.format("%s:%s", accountType.getSocialPlatform(), result.getString("uid")));

                    if (result.has("name")) {
                        params.put("platform_name", result.getString("name"));
                        userInfo.put("socialName", result.getString("name"));
                    }

                    if (result.has("level")) {
                        userInfo.put("level", result.getString("level"));
                    }

                    params.put("platform_user_info", Base64.encodeToString(userInfo.toString().getBytes(), Base64.NO_WRAP));
                    getSession().authenticate(accountType, params);
                } catch (JSONException e) {
                    KGLog.e("[sdk-log-account]","[ObterexAccount|lorlaBexAccountBind|onSuccess]==> kg account bind failed: ", e);
                    onBindAccountError(ObterexError.FailedToBindWithSocialID);
                }
            }

            @Override
            public void onError(ObterexError error) {
                // The original auth error is not passed on. Every failure is reported as
                // FailedToBindWithSocialID.
                onBindAccountError(ObterexError.FailedToBindWithSocialID);
            }
        });
    }

    public void unbind(ObterexAccountType accountType) {
        KGLog.i(LOG_TAG, "FuplusAccount: unbind accountType = " , accountType);
        if (!isUserLoggedIn()) {
            KGLog.e(LOG_TAG, "User is not logged in.");
            delegate.onUnbindAccountError(ObterexError.UserNotLoggedIn);
            return;
        }

        String platformIdOrEmail;

        // For Email, the session must hold an email. For a social type, the session must be logged
        // in with that same type and hold a social id.
        if (accountType.getGroup().equals(ObterexAccountType.Group.Email)) {
            if (ObterexSession.getInstance().getEmail() == null) {
                KGLog.e(LOG_TAG, "Unbind with email called when email in session is null");
                delegate.onUnbindAccountError(ObterexError.EmailNotFound);
                return;
            }
            platformIdOrEmail = ObterexSession.getInstance().getEmail();
        } else if (accountType.getGroup().equals(ObterexAccountType.Group.Social)) {
            if (!ObterexSession.getInstance().getAccountType().equals(accountType)
                    || ObterexSession.getInstance().getSnsId() == null) {
                KGLog.e(LOG_TAG, "Unbind with " + accountType + "called, " +
                        "when current accountType is " + ObterexSession.getInstance().getAccountType());
                delegate.onUnbindAccountError(ObterexError.BadPlatformType);
                return;
            }
            platformIdOrEmail = ObterexSession.getInstance().getSnsId();
        } else {
            KGLog.e(LOG_TAG, "Unbind dont support this accountType: " + accountType);
            delegate.onUnbindAccountError(ObterexError.UnknownAccountType);
            return;
        }

        unbind(accountType, platformIdOrEmail);
    }

    public void unbind(ObterexAccountType accountType, String platformIdOrEmail) {
        KGLog.i(LOG_TAG, "FuplusAccount: unbind accountType = " + accountType + " platformIdOrEmail = " + platformIdOrEmail);
        if (!isUserLoggedIn()) {
            KGLog.e(LOG_TAG,"User is not logged in when trying to unbind");
            delegate.onUnbindAccountError(ObterexError.UserNotLoggedIn);
            return;
        }

        if (accountType == ObterexAccountType.LorlaBex) {
            kgAccountUnbind(platformIdOrEmail);
            return;
        }

        Map<String, String> params = new HashMap<>();
        if (accountType.getGroup().equals(ObterexAccountType.Group.Social)) {
            // Accepts both forms of id. "123" is sent as "<platform>:123", while an id that
            // already contains a colon is sent unchanged.
            params.put("platform_id", platformIdOrEmail.contains(":")
                    ? platformIdOrEmail
                    : accountType.getSocialPlatform() + ":" + platformIdOrEmail);
        } else if (accountType.getGroup().equals(ObterexAccountType.Group.Email)) {
            params.put("email",  ObterexSession.getInstance().getEmail());
        } else {
            KGLog.e(LOG_TAG, "Unbind dont support this accountType: " + accountType);
            delegate.onUnbindAccountError(ObterexError.UnknownAccountType);
            return;
        }
        params.put("method", "unbind");
        params.put("auth_token", ObterexSession.getInstance().getAuthToken());

        Activity activity = ContextUtils.getCurrentActivity();
        String androidId = DeviceUtils.getAndroidId(activity);
        String mac = DeviceUtils.getMacAddress(activity);

        if (androidId != null) {
            // The device key joins the Android ID and the MAC address when there is one. Its md5
            // goes as origin_guid, with an empty string if md5 returns null, and the same key
            // seeds the stored guid.
            String deviceKey = mac != null ? androidId + mac : androidId;
            params.put("android_id", androidId);
            String originGuid = DeviceUtils.md5(deviceKey);
            params.put("origin_guid", originGuid == null ? "" : originGuid);
            params.put("guid",LocalStorageUtils.retrieveOrCreateGuid(deviceKey));
        }

        ObterexSession.getInstance().unbind(accountType, params);
    }

    /**
     * The uid is verified first, and the unbind uses "kg:" plus the uid returned by the
     * verification. A failure after verification is only logged.
     */
    public void kgAccountUnbind (String uid) {
        KGLog.i("[sdk-log-account]", "[ObterexAccount|kgAccountUnbind] ==> kgUid=", uid);
        ObterexLoginHelp.getInstance().verify(uid, new ObterexCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                try {
                    KGLog.i("[sdk-log-account]", "[ObterexAccount|kgAccountUnbind|onSuccess]==> ", result);
                    Map<String, String> params = new HashMap<>();
                    params.put("platform_id",  "kg:" + result.getString("uid"));
                    params.put("method", "unbind");
                    params.put("auth_token", ObterexSession.getInstance().getAuthToken());

                    Activity activity = ContextUtils.getCurrentActivity();
                    String androidId = DeviceUtils.getAndroidId(activity);
                    String mac = DeviceUtils.getMacAddress(activity);

                    if (androidId != null) {
                        String deviceKey = mac != null ? androidId + mac : androidId;
                        params.put("android_id", androidId);
                        if (deviceKey != null) {
                            params.put("origin_guid", DeviceUtils.md5(deviceKey));
                        }
                        params.put("guid",LocalStorageUtils.retrieveOrCreateGuid(deviceKey));
                    }

                    ObterexSession.getInstance().unbind(ObterexAccountType.LorlaBex, params);
                } catch (Exception e) {
                    KGLog.w("[sdk-log-account]", "[ObterexAccount|kgAccountUnbind|onSuccess|catch]", e);
                }
            }

            @Override
            public void onError(ObterexError error) {
                KGLog.w("[sdk-log-account]","[ObterexAccount|kgAccountUnbind|onError]==> " + error.getLocalizedErrorMsg());
                onUnbindAccountError(error);
            }
        });
    }

    /**
     * With no account type in the session this only logs, and nothing is logged out.
     */
    public void switchAccount(ObterexAccountType accountType) {
        if (ObterexSession.getInstance().getAccountType() == null) {
            KGLog.w("ObterexAccount", "DebugAccountType ObterexAccount Session Accounttype = null");
        } else {
            // Set before logout() so onLogout treats this logout as part of the switch and does
            // not report it to the delegate. The new login's success, or any of its failure paths,
            // resets it to false.
            isSwitchAccountLogin = true;
            // Snapshot of the session before logging out. onSwitchAccountError restores from this
            // key if the new login fails.
            LocalStorageUtils.save(KEY_RECENTLY_SESSION, ObterexSession.getInstance().toJsonString());
            logout();
            login(accountType);
        }
    }

    /**
     * The fpid is read from the current session, and there is no login check here.
     */
    public void changePassword(String oldPassword, String newPassword) {
        Map<String, String> params = new HashMap<>();
        params.put("game_id", ContextUtils.getGameId());
        params.put("game_key", ContextUtils.getGameKey());
        params.put("method", "change_password");
        params.put("fpid", ObterexSession.getInstance().getFpid());
        params.put("old_password", oldPassword);
        params.put("new_password", newPassword);

        RequestHelper.request(params, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject data) {
                try {
                    KGLog.i(LOG_TAG, "changePassword success = " , data);
                    onChangePasswordPending(data.getString("fpid"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    onChangePasswordError(ObterexError.FailedChangePassword);
                }
            }

            @Override
            public void onError(ObterexError error) {
                KGLog.i(LOG_TAG, "changePassword error = " , error);
                onChangePasswordError(error);
            }
        });
    }

    public void resetPassword(String email) {
        Map<String, String> params = new HashMap<>();
        params.put("method", "reset_password");
        params.put("email", email);

        RequestHelper.request(params, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject data) {
                try {
                    onResetPasswordPending(data.getString("fpid"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    onResetPasswordError(ObterexError.FailedToParseAccountResponse);
                }
            }

            @Override
            public void onError(ObterexError error) {
                onResetPasswordError(error);
            }
        });
    }

    public void showUserCenter() {
        if (!isUserLoggedIn()) {
            KGLog.e(LOG_TAG, "User is not logged in.");
            return;
        }
        ObterexLoginHelp.getInstance().showUserCenter();
    }

    public void getAvailableAccountTypes(final OnGetAccountTypesListener listener) {
        // The result is cached in a static field after the first successful response, so later
        // calls answer synchronously. A failed request caches nothing and the next call asks
        // again.
        if (availableAccountTypes != null) {
            listener.onSuccess(availableAccountTypes);
        } else {
            Map<String, String> params = new HashMap<>();
            params.put("method", "retrieve_signin_methods");
            params.put("game_id", ContextUtils.getGameId());

            RequestHelper.request(params, new RequestHelper.OnRequestListener() {
                @Override
                public void onSuccess(JSONObject data) {
                    try {
                        JSONArray signinMethods = data.getJSONArray("signin_methods");
                        if (signinMethods == null) {
                            listener.onError(ObterexError.FailedToParseAccountResponse);
                            return;
                        }

                        availableAccountTypes = new HashSet<>();
                        for (int i = 0; i < signinMethods.length(); i++) {
                            // Server method ids are lower-cased before lookup. Unknown ids are
                            // logged and skipped.
                            String methodId = signinMethods.getString(i).toLowerCase();
                            ObterexAccountType accountType = ObterexAccountType.fromString(methodId);
                            if (accountType == null) {
                                KGLog.w(LOG_TAG, "Unrecognized account type: " + methodId);
                                continue;
                            }

                            // A social type is offered only when its social module helper is
                            // enabled. All other groups are added unconditionally.
                            if (accountType.getGroup().equals(ObterexAccountType.Group.Social)) {
                                if (ObterexSdk.isModuleHelperEnabled("social", accountType.name().toLowerCase())) {
                                    availableAccountTypes.add(accountType);
                                } else {
                                    KGLog.w(LOG_TAG, String.format("Social module %s not enabled.", accountType.name()));
                                }
                            } else {
                                availableAccountTypes.add(accountType);
                            }
                        }

                        listener.onSuccess(availableAccountTypes);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.onError(ObterexError.FailedToParseAccountResponse);
                    }
                }

                @Override
                public void onError(ObterexError error) {
                    listener.onError(error);
                }
            });
        }
    }

    public boolean isUserLoggedIn() {
        return getSession().isActive();
    }

    public ObterexSession getSession() {
        return ObterexSession.getInstance();
    }

    public void needSocialReLogin() {
        WindowManager.getInstance().showSwitchToBoundAccount();
    }

    public void socialReLogin() {
        final ObterexAccountType accountType = getSession().getAccountType();

        Bundle param = new Bundle();
        param.putString("social_type", accountType.getSocialType());

        ObterexSdk.callApi("Social.login", param, new ObterexCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                try {
                    ObterexSession session = getSession();

                    String socialId = String.format("%s:%s", accountType.getSocialPlatform(), result.getString("uid"));
                    String accessToken = result.getString("access_token");
                    String email = null;
                    if (result.has("email")) {
                        email = result.getString("email");
                    }
                    String name = null;
                    if (result.has("name")) {
                        name = result.getString("name");
                    }

                    // If the social id returned matches the session, the session is
                    // re-authenticated. If not, the new id, token and name are stored on the
                    // session and the mismatch window is shown. onAccountMismatchContinue later
                    // authenticates with these stored values.
                    if (socialId.equals(getSession().getSnsId())) {
                        Map<String, String> params = new HashMap<>();
                        params.put("method", accountType.getApi());
                        params.put("platform_id", socialId);
                        params.put("access_token", accessToken);

                        if (email != null) {
                            params.put("platform_email", email);
                        }
                        if (name != null) {
                            params.put("platform_name", name);
                        }
                        session.authenticate(accountType, params);
                    } else {
                        session.setSnsId(socialId);
                        session.setSnsAccessToken(accessToken);
                        session.setSnsName(name);

                        WindowManager.getInstance().showAccountMismatch();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A response without uid or access_token counts as a failed session open.
                    onOpenSession(false);
                }
            }

            @Override
            public void onError(ObterexError error) {
                if (error != ObterexError.UserCanceledAction) {
                    JSONObject errorObj = new JSONObject();
                    JsonUtil.put(errorObj, "error_code", error.getIntValue());
                    JsonUtil.put(errorObj, "error_message", error.getErrorMsg());
                    JsonUtil.put(errorObj, "channel", accountType.getSocialPlatform());
                    ObterexBi.getInstance().traceMonitoringLog("social_auth", errorObj.toString());
                }
                onOpenSession(false);
            }
        });
    }

    /**
     * Cancelling the switch to social login keeps the user on an Express account.
     */
    public void onSwitchToSocialLoginCancel() {
        ObterexSession session = getSession();
        // Cancelling the switch falls back to Express. The change is saved, and then both session
        // open and login success are reported.
        session.setAccountType(ObterexAccountType.Express);
        session.save();

        delegate.onOpenSession(true);
        onLoginSuccess(session);
    }

    /**
     * Cancelling the mismatch starts the social login again rather than closing the flow.
     */
    public void onAccountMismatchCancel() {
        socialReLogin();
    }

    public void onAccountMismatchContinue() {
        ObterexSession session = getSession();
        ObterexAccountType accountType = session.getAccountType();

        Map<String, String> params = new HashMap<>();
        params.put("method", accountType.getApi());
        params.put("platform_id", session.getSnsId());
        params.put("access_token", session.getSnsAccessToken());

        if (session.getSnsName() != null) {
            params.put("platform_name", session.getSnsName());
        }

        session.authenticate(accountType, params);
    }

    /**
     * false reaches the delegate directly. true runs the forced-binding check before login
     * success.
     */
    protected void onOpenSession(boolean succ) {
        if (!succ) {
            delegate.onOpenSession(succ);
        } else {
            openSessionSuccess();
        }
    }

    /**
     * onOpenSession(true) always reaches the delegate first. Login success follows either right
     * away or after the forced binding window finishes.
     */
    private void openSessionSuccess() {
        delegate.onOpenSession(true);

        long sinceFirstLogin = System.currentTimeMillis() - getSession().getFirstLoginMillis();
        // The window is forced only when force binding is enabled and more time than the threshold
        // has passed since the first login. With the default of 3 days (259,200,000 ms), a first
        // login 4 days ago forces it and one 2 days ago does not.
        if (enableForceBinding && sinceFirstLogin > forceBindingAfterMillis) {
            forceBindingFlag = true;
            // With no account type, bind() opens the bind window. Its outcome comes back through
            // onBindAccountSuccess or onBindAccountError.
            bind(); // force binding window shows
        } else {
            onLoginSuccess(getSession());
        }
    }

    protected void onLoginSuccess(final ObterexSession session) {
        isSwitchAccountLogin = false;
        LocalStorageUtils.save("CONTEXT_UTILS_RECENTLY_USERID", session.getFpid());

        // The window manager is told only when at least one SDK window is open. The delegate is
        // always told.
        if (WindowManager.getInstance().getStackSize() != 0) {
            WindowManager.getInstance().onLoginSuccess();
        }

        ObterexSdk.logUserLogin(session.getFpid());
        delegate.onLoginSuccess(session);

        // Any error while showing the welcome popup is logged and swallowed, so it cannot affect a
        // login that has already succeeded.
        if (enableWelcomeMessage) {
            try {
                showLoginWelcome();
            } catch (Throwable e) {
                KGLog.e(LOG_TAG, "[ObterexAccount|onLoginSuccess]==> show login welcome failed", e);
            }
        }
    }

    protected void onLoginError(ObterexError error) {
        // Exactly one party gets the error. It goes to the login window when that window is in the
        // stack, and to the delegate otherwise.
        if (WindowManager.getInstance().isMainLoginInStack()) {
            WindowManager.getInstance().onLoginError(error);
        } else {
            delegate.onLoginError(error);
        }
    }

    /**
     * While the user center is open, the delegate call is queued and the window is updated now.
     * Otherwise the delegate is called directly.
     */
    protected void onBindAccountSuccess(final ObterexSession session) {
        if (WindowManager.getInstance().isUserCenterInStack()) {
            // Clearing first means only the latest bind outcome waits in the queue. Any earlier
            // undelivered result is dropped, and runJobsInQueue later hands just this one to the
            // delegate.
            jobQueue.clear();
    		jobQueue.add(new JobQueue.Job() {
				@Override
				public void run() {
					delegate.onBindAccountSuccess(session);
				}
    		});
            WindowManager.getInstance().onBindAccountSuccess();
        } else {
            // A bind opened by openSessionSuccess as a forced binding window must end the login
            // flow. So a successful bind is reported as onLoginSuccess, not as a bind result, and
            // the flag is cleared so this happens once. The bind windows close either way.
            WindowManager.getInstance().onLoginSuccess();
            if (forceBindingFlag) {
                forceBindingFlag = false;
                onLoginSuccess(session);
            } else {
                delegate.onBindAccountSuccess(session);
            }
        }
    }

    public void onBindAccountError(final ObterexError error) {
        if (WindowManager.getInstance().isUserCenterInStack()) {
            jobQueue.clear();
    		jobQueue.add(new JobQueue.Job() {
				@Override
				public void run() {
					delegate.onBindAccountError(error);
				}
    		});
            WindowManager.getInstance().onBindAccountError(error);
        } else {
            // The forced binding window counts as finished even when the bind fails. The window
            // manager and the delegate both get a login success, so the game still proceeds.
            if (forceBindingFlag) {
                forceBindingFlag = false;
                WindowManager.getInstance().onLoginSuccess();
                onLoginSuccess(getSession());
            } else {
                WindowManager.getInstance().onBindAccountError(error);
                delegate.onBindAccountError(error);
            }
        }
    }

    protected void onUnbindAccountSuccess(ObterexSession session) {
        delegate.onUnbindAccountSuccess(session);
    }

    protected void onUnbindAccountError(ObterexError error) {
        delegate.onUnbindAccountError(error);
    }

    protected void onSwitchAccountError(ObterexError error){
        // the switch ends here, also on the passport's failure paths
        isSwitchAccountLogin = false;
        // Reads the snapshot saved by switchAccount or by kgSocialLogin. Without a snapshot the
        // delegate gets the session as it is now.
        String recentlySession = LocalStorageUtils.retrieve(KEY_RECENTLY_SESSION, null);
        KGLog.i(LOG_TAG, "recentlySession",recentlySession);
        if (recentlySession != null) {
            // Any failure while rebuilding the session, such as a missing fpid or a non-numeric
            // expire_on, is only printed. The delegate is still called below.
            try {
                JSONObject response = new JSONObject(recentlySession);
                ObterexSession.getInstance().setFromCache(true);
                ObterexSession.getInstance().setFpid(response.getString("fpid"));
                ObterexSession.getInstance().setAuthToken(response.getString("session_key"));
                ObterexSession.getInstance().setState(ObterexSession.State.Active);
                if (response.has("account_type")) {
                    ObterexSession.getInstance().setAccountType(ObterexAccountType.fromString(response.getString("account_type")));
                }else{
                    KGLog.w(LOG_TAG, "DebugAccountType ObterexAccount retrieve accountType = null");
                }

                if (response.has("email")) {
                    ObterexSession.getInstance().setEmail(response.getString("email"));
                }
                if (response.has("expire_on")) {
                    ObterexSession.getInstance().setExpireOn(Long.parseLong(response.getString("expire_on")));
                }
                if (response.has("sns_name")) {
                    ObterexSession.getInstance().setSnsName(response.getString("sns_name"));
                }
                if (response.has("sns_id")) {
                    ObterexSession.getInstance().setSnsId(response.getString("sns_id"));
                }
                if (response.has("sns_platform")) {
                    ObterexSession.getInstance().setSnsPlatform(response.getString("sns_platform"));
                }

                ObterexSession.getInstance().save();

                // the login user id need be set to the cache record user id
                ObterexSdk.logUserLogin(ObterexSession.getInstance().getFpid());
                KGLog.i(LOG_TAG,ContextUtils.getCurrentUser().getUid());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        KGLog.i(LOG_TAG, "currency session",ObterexSession.getInstance().toString());
        // the previous account is back: the login window that the switch opened closes, as on a login
        if (isUserLoggedIn() && WindowManager.getInstance().getStackSize() != 0) {
            WindowManager.getInstance().onLoginSuccess();
        }
        delegate.onSwitchAccountError(error, ObterexSession.getInstance());
    }

    /**
     * Results reach the UI only while the change-password window is in the stack. Otherwise they
     * are not forwarded anywhere.
     */
    protected void onChangePasswordPending(String fpid) {
        if (WindowManager.getInstance().isChangePasswordInStack()) {
            WindowManager.getInstance().onChangePasswordPending(fpid);
        }
    }

    protected void onChangePasswordError(ObterexError error) {
        if (WindowManager.getInstance().isChangePasswordInStack()) {
            WindowManager.getInstance().onChangePasswordError(error);
        }
    }

    /**
     * Goes to the reset-password window when that window is in the stack, and to the delegate
     * otherwise.
     */
    protected void onResetPasswordPending(String fpid) {
        if (WindowManager.getInstance().isResetPasswordInStack()) {
            WindowManager.getInstance().onResetPasswordPending(fpid);
        } else {
            delegate.onResetPasswordPending(fpid);
        }
    }

    protected void onResetPasswordError(ObterexError error) {
        if (WindowManager.getInstance().isResetPasswordInStack()) {
            WindowManager.getInstance().onResetPasswordError(error);
        } else {
            delegate.onResetPasswordError(error);
        }
    }

    protected void onLogout() {
        if (WindowManager.getInstance().isUserCenterInStack()) {
            WindowManager.getInstance().onLogout();
        }

        // "1" is saved under the refresh-flag key on every logout, including one that is part of
        // an account switch.
        LocalStorageUtils.save(KEY_SESSION_REFRESH_FLAG,"1");

        // A logout that is part of an account switch is not reported to the SDK or the delegate.
        if (!isSwitchAccountLogin) {
            ObterexSdk.logUserLogout();
            delegate.onLogout();
        }
    }

    public void onCloseUserCenter() {
        delegate.onCloseUserCenter();
    }

    private void showLoginWelcome() {
        final Activity activity = ContextUtils.getCurrentActivity();
        Window window = activity.getWindow();

        if (window == null) {
            KGLog.w(LOG_TAG, "Could not get current active window.");
            return;
        }

        if (activity.isFinishing()) {
            KGLog.w(LOG_TAG, "current activity is finished.");
            return;
        }

        LayoutInflater inflater = (LayoutInflater)activity.getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.fp__account_login_welcome, null);
        String welcome = activity.getResources().getString(R.string.fp__account_login_welcome);
        ObterexSession session = getSession();

        // The welcome is skipped without a log when the session is not open or has no account
        // type.
        if (!session.isOpened() || session.getAccountType() == null) {
            return;
        }

        switch (session.getAccountType().getGroup()) {
            case Express:
                // "{}" in the localized welcome string is replaced by the fpid for Express, the
                // email for Email, and the social name, or the fpid when there is none, for
                // Social.
                welcome = welcome.replace("{}", session.getFpid());
                break;
            case Email:
                welcome = welcome.replace("{}", session.getEmail());
                break;
            case Social:
                if (session.getSnsName() == null) {
                    welcome = welcome.replace("{}",session.getFpid());
                } else {
                    welcome = welcome.replace("{}",session.getSnsName());
                }
                break;
            default:
                KGLog.e(LOG_TAG, "Error in showLoginWelcome(): Unknown login type.");
                break;
        }

        ((TextView) layout.findViewById(R.id.fp__account_login_welcome_msg)).setText(welcome);

        final PopupWindow welcomePopup = new PopupWindow(layout);
        try {
            welcomePopup.setClippingEnabled(false);
            // With clipping disabled the popup is 300 px wider than the screen. A 1080 px wide
            // display gives 1380. If that fails the popup falls back to MATCH_PARENT.
            welcomePopup.setWidth(activity.getResources().getDisplayMetrics().widthPixels + 300);
        } catch (Exception err) {
            welcomePopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        }
        // The height is a fixed 200 px, whatever the screen density.
        welcomePopup.setHeight(200);
        welcomePopup.setAnimationStyle(R.style.fp__account_login_welcome_popup_slide);
        // Auto-dismiss after 3 s. It is posted before the popup is shown, and the isShowing check
        // makes it do nothing if the popup never appeared.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!activity.isFinishing() && welcomePopup.isShowing()) {
                        welcomePopup.dismiss();
                    }
                } catch (Throwable e) {
                    KGLog.w(LOG_TAG, "[ObterexAccount|showLoginWelcome|run]==> dismiss failed", e);
                }
            }
        }, 3*1000);

        try {
            Rect rect = new Rect();
            View parentView = window.getDecorView();
            parentView.getWindowVisibleDisplayFrame(rect);
            // The popup is shown only while the app is in the foreground. It is offset by the top
            // of the visible frame so it sits below the status bar.
            if (ContextUtils.getIsAppInForeground()) {
                welcomePopup.showAtLocation((View) activity.getWindow().getDecorView().findViewById(android.R.id.content), Gravity.TOP, 0, rect.top);
            }
        } catch (Throwable e) {
            KGLog.w(LOG_TAG, "[ObterexAccount|showLoginWelcome]==> show failed", e);
        }
    }

    public boolean isEnableBindAccountInUserCenter () {
        return this.enableBindAccountInUserCenter;
    }

    public boolean isEnableSwitchAccountInUserCenter () {
        return this.enableSwitchAccountInUserCenter;
    }

    public boolean isEnableChangePassword () {
        return this.enableChangePassword;
    }

    public boolean isEnableLogoutInUserCenter () {
        return this.enableLogoutInUserCenter;
    }

    public boolean isEnableFanpage () {
        return this.enableFanpage;
    }

    public String getFanpageUrl () {
        return this.fanpageUrl;
    }

    public boolean isEnableSwitchToBoundAccount () {
        return this.enableSwitchToBoundAccount;
    }

    public boolean isEnableCheckSession () {
        return enableCheckSession;
    }

    @Override
    public void onPause(){
        WindowManager.getInstance().onPause();
    }

    @Override
    public void onResume(){
        WindowManager.getInstance().onResume();
    }

    public interface OnGetAccountTypesListener {
        void onSuccess(Set<ObterexAccountType> accountTypes);
        void onError(ObterexError error);
    }

    /**
     * Receives every account outcome. It must be set before any account operation, and openSession
     * refuses to run without it.
     */
    public interface Delegate {
        void onOpenSession(boolean succ);
        void onLoginSuccess(ObterexSession session);
        void onLoginError(ObterexError error);
        void onBindAccountSuccess(ObterexSession session);
        void onBindAccountError(ObterexError error);
        void onUnbindAccountSuccess(ObterexSession session);
        void onUnbindAccountError(ObterexError error);
        void onSwitchAccountError(ObterexError error, ObterexSession session);
        void onResetPasswordPending(String fpid);
        void onResetPasswordError(ObterexError error);
        void onLogout();
        void onCloseUserCenter();
        void onGetCurrentUserSocialInfo(String fpid, String socialInfo);
        void onAccountManagerCallback(JSONObject jsonObject);
    }

    /**
     * Drains the shared queue on the calling thread until poll returns null. A job added while
     * draining also runs in this same call.
     */
    public void runJobsInQueue() {
    	for (;;) {
    		JobQueue.Job job = jobQueue.poll();
    		if (job == null) {
    			return;
    		}
    		job.run();
    	}
    }

    @Override
    public void onUserInfoUpdate(JSONObject jsonObject) {
        KGLog.i("[sdk-log-account]", "[ObterexAccount|onUserInfoUpdate]");
        try {
            // A missing flag reads as false, and then none of the UI account setup below runs.
            isUseUIAccount = jsonObject.optBoolean("is_sdk_account_manager");
            if (!isUseUIAccount) {
                return;
            }

            JSONObject uiConfig = new JSONObject();
            uiConfig.put("gameId", ContextUtils.getGameId());
            uiConfig.put("lang", ObterexSdk.gameLanguageCode);
            uiConfig.put("pkgChannel", ObterexSdk.getPackageChannel());
            uiConfig.put("baseUrl", ObterexSdk.kgAccountServerUrl);
            uiConfig.put("socialTypes", jsonObject.optJSONArray("socialTypes"));

            // Order matters here. The UI account is set up before KGSocial and before the cache is
            // pruned, because those steps use the UI account data.
            KGUIAccount.getInstance().initKGUIAccount(uiConfig, this);
            initKGSocialLorlaBex();
            clearNotKeepLoginKGAccountCache();
        } catch (JSONException e) {
            KGLog.w("[sdk-log-account]", "[ObterexAccount | onUserInfoUpdate] ==> build UIAccount config failed", e);
        }

    }

    private void clearNotKeepLoginKGAccountCache() {
        KGLog.i("[sdk-log-account]", "[ObterexAccount|clearNotKeepLoginKGAccountCache]");
        String accountListStr = LocalStorageUtils.retrieve(KEY_KG_ACCOUNT_INFO, null);
        // "[]" is exactly 2 characters, so the length check skips an empty cached array as well as
        // a null or empty string.
        if (!TextUtils.isEmpty(accountListStr) && accountListStr.length() > 2) {

            try {
                JSONArray lastList = new JSONArray(accountListStr);
                JSONArray newList = new JSONArray();

                for(int i = 0; i < lastList.length(); ++i) {
                    JSONObject jsonObject = lastList.getJSONObject(i);
                    // getBoolean throws when an entry has no isKeepLogin. That sends control to
                    // the catch, which wipes the whole cache rather than part of it.
                    if (jsonObject.getBoolean("isKeepLogin")) {
                        newList.put(jsonObject);
                    }
                }

                // The cache is written back only when at least one entry was dropped.
                if (newList.length() < lastList.length()) {
                    LocalStorageUtils.save(KEY_KG_ACCOUNT_INFO, newList.toString());
                }
            } catch (JSONException e) {
                KGLog.w("[sdk-log-account]", "[ObterexAccount|clearNotKeepLoginKGAccountCache] ==> parse local cache failed", e);
                LocalStorageUtils.wipe(KEY_KG_ACCOUNT_INFO);
            }

        }
    }

    /**
     * A failed config build is only logged. KGSocial is still initialized with whatever fields
     * were set.
     */
    private void initKGSocialLorlaBex () {
        JSONObject configJo = new JSONObject();
        try {
            configJo.put("gameId", ContextUtils.getGameId());
            configJo.put("kgSocialBaseUrl", ObterexSdk.kgAccountServerUrl);
            configJo.put("deviceId", DeviceUtils.getDeviceUUID(ContextUtils.getCurrentActivity()));
            configJo.put("deviceName", DeviceUtils.getDeviceName());
        } catch (JSONException e){
            KGLog.w("[sdk-log-account]", "[ObterexAccount|initKGSocialLorlaBex]==>build KGSocial config failed", e);
        }
        // Every event first merges the reported account into the cached list. Only 1001 and 1002
        // change the UI status.
        KGSocial.getInstance().initKGSocial(configJo, new KGSocial.KGSocialCallback() {
                public void onKGSocialCallback(JSONObject jsonObject) {
                    try {
                        KGLog.i("[sdk-log-account]", "[ObterexAccount|onKGSocialCallback] ==> eventCode: ", jsonObject.optInt("eventCode"));
                        int eventCode = jsonObject.getInt("eventCode");
                        JSONObject parameters = jsonObject.getJSONObject("parameters");
                        String kgUid = parameters.optString("uid");
                        String kgToken = parameters.optString("token");
                        String kgNickName = parameters.optString("nickName");
                        String kgLevel = parameters.optString("level");
                        String kgPicUrl = parameters.optString("pictureUrl");
                        boolean updateAccount = ObterexAccount.this.addLorlaBexAccount(kgUid, kgNickName, kgToken, kgLevel, kgPicUrl);
                        KGUIAccountUserData uiAccountUserData = KGUIAccount.getInstance().getKGUIAccountData();
                        // The role list is fetched only when addLorlaBexAccount reports a
                        // change, with bizCode 1001. An unchanged account only gets the status
                        // update.
                        if (eventCode == 1001) {
                            if (updateAccount) {
                                uiAccountUserData.getKGUIStatus().setStatusCode(5001);
                                uiAccountUserData.notifyUpdate();
                                uiAccountUserData.getKGUIStatus().setStatusCode(1105);
                                uiAccountUserData.notifyUpdate();
                                CurrentRoleListData currentRoleListData = uiAccountUserData.getCurrentRoleListData();
                                currentRoleListData.setUid(kgUid);
                                currentRoleListData.setRoleNum("0");
                                currentRoleListData.getRoleList().clear();
                                ObterexAccount.this.getCurrentAccountRoleList(kgUid, kgToken, 1001);

                            } else {
                                uiAccountUserData.getKGUIStatus().setStatusCode(1111);
                                uiAccountUserData.notifyUpdate();
                            }
                        } else if (eventCode == 1002) {
                            uiAccountUserData.getKGUIStatus().setStatusCode(1106);
                            CurrentRoleListData currentRoleListData = uiAccountUserData.getCurrentRoleListData();
                            currentRoleListData.setUid(kgUid);
                            currentRoleListData.setRoleNum("0");
                            currentRoleListData.getRoleList().clear();
                            uiAccountUserData.notifyUpdate();
                        }
                    } catch (JSONException e) {
                        KGLog.w("[sdk-log-account]", "[ObterexAccount | initKGSocialLorlaBex] ==> data parse failed", e);
                    }

                }
            });
        }

    private boolean addLorlaBexAccount(String uid, String userName, String token, String level, String picUrl) {
        List<LorlaBexUserData> accountList = KGUIAccount.getInstance().getKGUIAccountData().getKingsGroupsList();
        boolean update = false;
        boolean refresh = false;
        int updateIndex = -1;

        // Exactly one entry ends up current: the one whose uid matches. Every other entry is
        // marked not current.
        for(int i = 0; i < accountList.size(); ++i) {
            LorlaBexUserData userData = accountList.get(i);
            if (userData.getUid().equals(uid)) {
                // Records whether the matched account was already current before it is marked
                // current again. This decides below whether the cache is rewritten.
                update = userData.isCurrent();
                String pictureUrl = KGUIAccount.getInstance().getKGUIAccountData().getBaseUrl() + picUrl;
                refresh = !TextUtils.equals(userData.getToken(), token) || !TextUtils.equals(userData.getName(), userName) || !TextUtils.equals(userData.getLevel(), level) || !TextUtils.equals(userData.getPictureUrl(), pictureUrl);
                userData.setName(userName);
                userData.setToken(token);
                userData.setLevel(level);
                userData.setUid(uid);
                userData.setIsCurrent(true);
                // The stored picture URL is the UI base URL followed by the relative path from
                // KGSocial.
                userData.setPictureUrl(pictureUrl);
                updateIndex = i;
            } else {
                userData.setIsCurrent(false);
            }
        }

        // Returns true when the account was added, became current, or changed, and the cache has
        // been rewritten. Returns false when it was already current and nothing is saved.
        if (updateIndex < 0) {
            KGLog.d("[sdk-log-account]","[ObterexAccount | addLorlaBexAccount] ==> add lorlabex account: " + userName);
            LorlaBexUserData userData = new LorlaBexUserData();
            userData.setUid(uid);
            userData.setName(userName);
            userData.setToken(token);
            userData.setLevel(level);
            userData.setIsCurrent(true);
            userData.setPictureUrl(KGUIAccount.getInstance().getKGUIAccountData().getBaseUrl() + picUrl);
            // Only the first five cached accounts are kept logged in. With 5 already in the list,
            // a sixth is stored with isKeepLogin false and is pruned by
            // clearNotKeepLoginKGAccountCache on the next UI init.
            userData.setIsKeepLogin(accountList.size() < 5);
            // New accounts go to the head of the list. The 1005 removal path treats index 0 as the
            // next account to sync.
            accountList.add(0, userData);
            this.saveLorlaBexUserDataToLocale(accountList);
            update = true;
        } else if (!update) {
            this.saveLorlaBexUserDataToLocale(accountList);
            update = true;
        } else if (refresh) {
            KGLog.i("[sdk-log-account]","[ObterexAccount|addLorlaBexAccount]==> kg account changed");
            this.saveLorlaBexUserDataToLocale(accountList);
            update = true;
        } else {
            update = false;
        }

        return update;
    }

    private void getUserSocialInfo() {
        Map<String, String> params = new HashMap<>();
        params.put("method", "get_social_info");

        String authToken = getSession().getAuthToken();
        params.put("auth_token", authToken);

        RequestHelper.request(params, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    KGLog.i("[sdk-log-account]","[ObterexAccount | getUserSocialInfo] ==> ", response);
                    if (response.has("social_infos")) {
                        JSONArray infos = response.getJSONArray("social_infos");
                        int length = infos.length();
                        boolean isResetRefresh = false;
                        KGUIAccountUserData uiAccountUserData = KGUIAccount.getInstance().getKGUIAccountData();
                        uiAccountUserData.resetSocialList();
                        SocialUserData kgSocialUserData;
                        for (int i=0;i<length;i++) {
                            JSONObject obj = infos.getJSONObject(i);
                            String socialType = obj.getString("social_type");
                            String socialId = obj.getString("social_id");
                            ObterexAccountType accountType = ObterexAccountType.fromString(socialType);
                            SocialType kgType = null;

                            if (accountType == ObterexAccountType.Facebook) {
                                kgType = SocialType.Facebook;
                            } else if (accountType == ObterexAccountType.GooglePlus) {
                                kgType = SocialType.Google;
                            } else if (accountType == ObterexAccountType.VK) {
                                kgType = SocialType.VK;
                            } else if (accountType == ObterexAccountType.WeChat) {
                                kgType = SocialType.Wechat;
                            } else if (accountType == ObterexAccountType.LorlaBex) {
                                kgType = SocialType.LorlaBex;
                            }

                            if (kgType != null) {
                                kgSocialUserData = uiAccountUserData.getSocialUserDataByType(kgType);
                                kgSocialUserData.setSocialId(socialId);

                                isResetRefresh = true;
                            }
                        }

                        if (isResetRefresh) {
                            uiAccountUserData.notifyUpdate();
                        }
                    }
                } catch (Exception e) {
                    KGLog.w("[sdk-log-account]","[ObterexAccount | getUserSocialInfo] ==> data parse failed", e);
                }

            }

            @Override
            public void onError(ObterexError error) {
                KGLog.w("[sdk-log-account]","[ObterexAccount | getUserSocialInfo | onError] ==> " + error.getErrorMsg());
            }
        });
    }

    public void showAccountManagerView () {
        if (!isUseUIAccount) {
            KGLog.w("[sdk-log-account]", "[ObterexAccount|showAccountManagerView]==> isUseUIAccount=false");
            return;
        }

        getUserSocialInfo();
        String accountListStr = LocalStorageUtils.retrieve(KEY_KG_ACCOUNT_INFO, "[]");
        // A default of "[]" means no cache, and the in-memory list is left as it is.
        if (!TextUtils.isEmpty(accountListStr) && accountListStr.length() > 2) {
            try {
                JSONArray accountListArray = new JSONArray(accountListStr);
                List<LorlaBexUserData> userDataList = new ArrayList<>(accountListArray.length());

                for(int i = 0; i < accountListArray.length(); ++i) {
                    JSONObject jsonObject = accountListArray.getJSONObject(i);
                    LorlaBexUserData userData = new LorlaBexUserData();
                    userData.setName(jsonObject.getString("name"));
                    userData.setToken(jsonObject.getString("token"));
                    userData.setUid(jsonObject.getString("uid"));
                    userData.setLevel(jsonObject.getString("level"));
                    userData.setIsKeepLogin(jsonObject.optBoolean("isKeepLogin"));
                    userData.setIsCurrent(jsonObject.optBoolean("isCurrent"));
                    userData.setPictureUrl(jsonObject.optString("pictureUrl"));
                    userDataList.add(userData);
                }
                // Each time the view opens, the in-memory account list is replaced by what was
                // last saved locally.
                KGUIAccount.getInstance().getKGUIAccountData().setKingsGroupsList(userDataList);
            } catch (JSONException e) {
                KGLog.w("[sdk-log-account]", "[ObterexAccount|showAccountManagerView]==> parse kgAccount cache failed", e);
            }
        }

        KGUIAccount.getInstance().showUIAccountView(ContextUtils.getCurrentActivity());
    }

    @Override
    public void onKGUIAccountCallback(JSONObject jsonObject) {
        // A missing eventCode reads as 0. It matches no branch below and is not forwarded to the
        // delegate.
        int eventCode = jsonObject.optInt("eventCode");
        KGLog.i("[sdk-log-account]", "[ObterexAccount|onKGUIAccountCallback]==> eventCode = ", eventCode);
        JSONObject parameters;
        String accountId;
        KGUIAccountUserData uiAccountUserData;
        if (1001 == eventCode) {
            try {
                JSONObject config = new JSONObject();
                config.put("method", "login");
                config.put("lang", ObterexSdk.gameLanguageCode);
                parameters = jsonObject.optJSONObject("parameters");
                if (parameters != null) {
                    config.put("defaultKGAccount", parameters.optString("kgAccountName"));
                }
                KGSocial.getInstance().sendMessage(ContextUtils.getCurrentActivity(), config);
            } catch (JSONException e) {
                KGLog.w("[sdk-log-account]", "[ObterexAccount|onKGUIAccountCallback|login]", e);
            }
        } else if (1002 == eventCode) {
            try {
                JSONObject config = new JSONObject();
                config.put("method", "register");
                config.put("lang", ObterexSdk.gameLanguageCode);
                KGSocial.getInstance().sendMessage(ContextUtils.getCurrentActivity(), config);
            } catch (JSONException e) {
                KGLog.w("[sdk-log-account]", "[ObterexAccount|onKGUIAccountCallback|register]", e);
            }
        } else if (1003 == eventCode) {
            try {
                JSONObject config = new JSONObject();
                config.put("method", "whatIsKGAccount");
                config.put("lang", ObterexSdk.gameLanguageCode);
                KGSocial.getInstance().sendMessage(ContextUtils.getCurrentActivity(), config);
            } catch (JSONException e) {
                KGLog.w("[sdk-log-account]", "[ObterexAccount|onKGUIAccountCallback|whatIsKGAccount]", e);
            }
        } else {
            Iterator<LorlaBexUserData> iterator;
            // Only the first entry with this uid is marked keep-login. The status and the cache
            // write happen even when no entry matches.
            if (1011 == eventCode) {
                try {
                    parameters = jsonObject.getJSONObject("parameters");
                    accountId = parameters.getString("kgAccountId");
                    List<LorlaBexUserData> accountList = KGUIAccount.getInstance().getKGUIAccountData().getKingsGroupsList();
                    iterator = accountList.iterator();

                    while(iterator.hasNext()) {
                        LorlaBexUserData userData = iterator.next();
                        if (accountId.equals(userData.getUid())) {
                            userData.setIsKeepLogin(true);
                            break;
                        }
                    }

                    KGUIAccount.getInstance().getKGUIAccountData().getKGUIStatus().setStatusCode(1109);
                    KGUIAccount.getInstance().getKGUIAccountData().notifyUpdate();
                    this.saveLorlaBexUserDataToLocale(accountList);
                    // The return skips nothing that follows; it only ends the handling of this
                    // event.
                    return;
                } catch (JSONException e) {
                    this.logWarningParseParametersFailed(e);
                }
            } else {
                if (1010 == eventCode) {
                    try {
                        parameters = jsonObject.getJSONObject("parameters");
                        accountId = parameters.getString("kgAccountId");
                        List<LorlaBexUserData> accountList = KGUIAccount.getInstance().getKGUIAccountData().getKingsGroupsList();
                        iterator = accountList.iterator();

                        while(iterator.hasNext()) {
                            LorlaBexUserData userData = iterator.next();
                            if (accountId.equals(userData.getUid())) {
                                userData.setIsKeepLogin(false);
                                break;
                            }
                        }

                        KGUIAccount.getInstance().getKGUIAccountData().getKGUIStatus().setStatusCode(1110);
                        KGUIAccount.getInstance().getKGUIAccountData().notifyUpdate();
                        this.saveLorlaBexUserDataToLocale(accountList);
                        return;
                    } catch (JSONException e) {
                        this.logWarningParseParametersFailed(e);
                    }
                } else if (1006 == eventCode) {
                    try {
                        parameters = jsonObject.getJSONObject("parameters");
                        accountId = parameters.getString("kgAccountId");
                        String accountToken = parameters.getString("kgAccountToken");
                        uiAccountUserData = KGUIAccount.getInstance().getKGUIAccountData();
                        uiAccountUserData.getKGUIStatus().setStatusCode(5001);
                        uiAccountUserData.notifyUpdate();
                        CurrentRoleListData currentRoleListData = KGUIAccount.getInstance().getKGUIAccountData().getCurrentRoleListData();
                        currentRoleListData.setUid(accountId);
                        currentRoleListData.setRoleNum("0");
                        currentRoleListData.getRoleList().clear();
                        this.getCurrentAccountRoleList(accountId, accountToken, 1006);
                    } catch (JSONException e) {
                        this.logWarningParseParametersFailed(e);
                    }
                } else if (1009 == eventCode) {
                    // The current session is logged out and a fresh Express account is created in
                    // its place.
                    uiAccountUserData = KGUIAccount.getInstance().getKGUIAccountData();
                    uiAccountUserData.getKGUIStatus().setStatusCode(5001);
                    uiAccountUserData.notifyUpdate();
                    this.logout();
                    this.createNewExpressAccount();
                } else if (1008 == eventCode) {
                    try {
                        parameters = jsonObject.getJSONObject("parameters");
                        accountId = parameters.getString("kgAccountId");
                        String accountToken = parameters.getString("kgAccountToken");
                        String accountName = parameters.optString("kgAccountName");
                        String level = parameters.optString("kgAccountLevel");
                        uiAccountUserData = KGUIAccount.getInstance().getKGUIAccountData();
                        uiAccountUserData.getKGUIStatus().setStatusCode(5001);
                        uiAccountUserData.notifyUpdate();
                        this.bindKGAccount(accountId, accountToken, accountName, level);
                    } catch (JSONException e) {
                        this.logWarningParseParametersFailed(e);
                    }
                } else if (1004 == eventCode) {
                    try {
                        parameters = jsonObject.getJSONObject("parameters");
                        accountId = parameters.getString("kgAccountId");
                        uiAccountUserData = KGUIAccount.getInstance().getKGUIAccountData();
                        uiAccountUserData.getKGUIStatus().setStatusCode(5001);
                        uiAccountUserData.notifyUpdate();
                        List<LorlaBexUserData> accountList = uiAccountUserData.getKingsGroupsList();

                        // The chosen account becomes current and every other one is cleared.
                        // Social bindings and the role list are then re-synced for it with code
                        // 1004.
                        for(int i = 0; i < accountList.size(); ++i) {
                            LorlaBexUserData userData = accountList.get(i);
                            if (accountId.equals(userData.getUid())) {
                                userData.setIsCurrent(true);
                                CurrentRoleListData currentRoleListData = uiAccountUserData.getCurrentRoleListData();
                                currentRoleListData.setUid(accountId);
                                currentRoleListData.setRoleNum("0");
                                currentRoleListData.getRoleList().clear();
                                uiAccountUserData.resetSocialList();
                                this.syncUserData(accountId, userData.getToken(), 1004);
                            } else {
                                userData.setIsCurrent(false);
                            }
                        }

                        this.saveLorlaBexUserDataToLocale(accountList);
                    } catch (JSONException e) {
                        this.logWarningParseParametersFailed(e);
                    }
                } else if (1005 == eventCode) {
                    try {
                        parameters = jsonObject.getJSONObject("parameters");
                        accountId = parameters.getString("kgAccountId");
                        uiAccountUserData = KGUIAccount.getInstance().getKGUIAccountData();
                        List<LorlaBexUserData> accountList = uiAccountUserData.getKingsGroupsList();
                        LorlaBexUserData userData = null;

                        // The loop runs backwards so remove(i) cannot shift an entry not yet
                        // visited. Only the first match from the end is removed.
                        for(int i = accountList.size() - 1; i >= 0; --i) {
                            LorlaBexUserData data = accountList.get(i);
                            if (accountId.equals(data.getUid())) {
                                accountList.remove(i);
                                userData = data;
                                break;
                            }
                        }

                        CurrentRoleListData currentRoleListData;
                        // Removing the last account clears the role list. Removing the current
                        // account makes the entry now at index 0 the one synced.
                        if (accountList.isEmpty()) {
                            currentRoleListData = uiAccountUserData.getCurrentRoleListData();
                            currentRoleListData.clear();
                            uiAccountUserData.notifyUpdate();
                        } else if (userData != null && userData.isCurrent()) {
                            uiAccountUserData.getKGUIStatus().setStatusCode(5001);
                            uiAccountUserData.notifyUpdate();
                            LorlaBexUserData nextUserData = accountList.get(0);
                            currentRoleListData = uiAccountUserData.getCurrentRoleListData();
                            currentRoleListData.setRoleNum("0");
                            currentRoleListData.setUid(nextUserData.getUid());
                            currentRoleListData.getRoleList().clear();
                            this.syncUserData(nextUserData.getUid(), nextUserData.getToken(), 1005);
                        }

                        this.saveLorlaBexUserDataToLocale(accountList);
                        return;
                    } catch (JSONException e) {
                        this.logWarningParseParametersFailed(e);
                    }
                } else if (4001 != eventCode && 4002 != eventCode && 4003 != eventCode) {
                    if (2001 == eventCode) {
                        this.bind(ObterexAccountType.Facebook);
                    } else if (2003 == eventCode) {
                        uiAccountUserData = KGUIAccount.getInstance().getKGUIAccountData();
                        uiAccountUserData.getKGUIStatus().setStatusCode(5001);
                        uiAccountUserData.notifyUpdate();
                        this.bind(ObterexAccountType.GooglePlus);
                    } else if (2007 == eventCode) {
                        uiAccountUserData = KGUIAccount.getInstance().getKGUIAccountData();
                        uiAccountUserData.getKGUIStatus().setStatusCode(5001);
                        uiAccountUserData.notifyUpdate();
                        this.bind(ObterexAccountType.VK);
                    } else if (2005 == eventCode) {
                        this.bind(ObterexAccountType.WeChat);
                    } else if (2002 == eventCode) {
                        try {
                            parameters = jsonObject.getJSONObject("parameters");
                            accountId = parameters.getString("socialId");
                            uiAccountUserData = KGUIAccount.getInstance().getKGUIAccountData();
                            uiAccountUserData.getKGUIStatus().setStatusCode(5001);
                            uiAccountUserData.notifyUpdate();
                            // The id from the UI may be bare or already prefixed. unbind(type, id)
                            // adds "<platform>:" only when there is no colon.
                            this.unbind(ObterexAccountType.Facebook, accountId);
                        } catch (JSONException e) {
                            this.logWarningParseParametersFailed(e);
                        }
                    } else if (2004 == eventCode) {
                        try {
                            parameters = jsonObject.getJSONObject("parameters");
                            accountId = parameters.getString("socialId");
                            uiAccountUserData = KGUIAccount.getInstance().getKGUIAccountData();
                            uiAccountUserData.getKGUIStatus().setStatusCode(5001);
                            uiAccountUserData.notifyUpdate();
                            this.unbind(ObterexAccountType.GooglePlus, accountId);
                        } catch (JSONException e) {
                            this.logWarningParseParametersFailed(e);
                        }
                    } else if (2008 == eventCode) {
                        try {
                            parameters = jsonObject.getJSONObject("parameters");
                            accountId = parameters.getString("socialId");
                            uiAccountUserData = KGUIAccount.getInstance().getKGUIAccountData();
                            uiAccountUserData.getKGUIStatus().setStatusCode(5001);
                            uiAccountUserData.notifyUpdate();
                            this.unbind(ObterexAccountType.VK, accountId);
                        } catch (JSONException e) {
                            this.logWarningParseParametersFailed(e);
                        }
                    } else if (2006 == eventCode) {
                        try {
                            parameters = jsonObject.getJSONObject("parameters");
                            accountId = parameters.getString("socialId");
                            uiAccountUserData = KGUIAccount.getInstance().getKGUIAccountData();
                            uiAccountUserData.getKGUIStatus().setStatusCode(5001);
                            uiAccountUserData.notifyUpdate();
                            this.unbind(ObterexAccountType.WeChat, accountId);
                        } catch (JSONException e) {
                            this.logWarningParseParametersFailed(e);
                        }
                    } else if (3001 == eventCode) {
                        this.switchAccount(ObterexAccountType.Facebook);
                    } else if (3002 == eventCode) {
                        uiAccountUserData = KGUIAccount.getInstance().getKGUIAccountData();
                        uiAccountUserData.getKGUIStatus().setStatusCode(5001);
                        uiAccountUserData.notifyUpdate();
                        this.switchAccount(ObterexAccountType.GooglePlus);
                    } else if (3004 == eventCode) {
                        uiAccountUserData = KGUIAccount.getInstance().getKGUIAccountData();
                        uiAccountUserData.getKGUIStatus().setStatusCode(5001);
                        uiAccountUserData.notifyUpdate();
                        this.switchAccount(ObterexAccountType.VK);
                    } else if (3003 == eventCode) {
                        this.switchAccount(ObterexAccountType.WeChat);
                    } else if (1007 == eventCode) {
                        try {
                            parameters = jsonObject.getJSONObject("parameters");
                            String fpid = parameters.getString("fpid");
                            accountId = parameters.getString("kgAccountId");
                            String accountToken = parameters.optString("kgAccountToken");
                            String accountName = parameters.optString("kgAccountName");
                            String level = parameters.optString("kgAccountLevel");
                            uiAccountUserData = KGUIAccount.getInstance().getKGUIAccountData();
                            uiAccountUserData.getKGUIStatus().setStatusCode(5001);
                            uiAccountUserData.notifyUpdate();
                            this.switchRole(fpid, accountId, accountToken, accountName, level);
                        } catch (JSONException e) {
                            this.logWarningParseParametersFailed(e);
                        }
                    }
                } else if (this.delegate != null) {
                    this.delegate.onAccountManagerCallback(jsonObject);
                }

            }
        }
    }

    private void logWarningParseParametersFailed(Exception e) {
        KGLog.w("[sdk-log-account]", "[ObterexAccount|onKGUIAccountCallback]==> parse parameters failed", e);
    }

    private void saveLorlaBexUserDataToLocale(List<LorlaBexUserData> userDataList) {
        JSONArray jsonArray = new JSONArray();
        if (userDataList != null) {
            Iterator<LorlaBexUserData> iterator = userDataList.iterator();

            while(iterator.hasNext()) {
                LorlaBexUserData userData = iterator.next();
                jsonArray.put(userData.toJSONObject());
            }
        }

        LocalStorageUtils.save(KEY_KG_ACCOUNT_INFO, jsonArray.toString());
    }

    private void getCurrentAccountRoleList(String uid, String token, final int bizCode) {
        Map<String, String> params = new HashMap<>();
        params.put("account_id", uid);
        params.put("token", token);
        params.put("fpid", this.getSession().getFpid());
        params.put("game_id", ContextUtils.getGameId());
        params.put("device_id", DeviceUtils.getDeviceUUID(ContextUtils.getCurrentActivity()));
        params.put("from", "sdk");
        params.put("cdn_source", ObterexSdk.cdnSource);
        String url = ObterexSdk.kgAccountServerUrl + "/api/rolelist";
        ObterexJsonRequest request = new ObterexJsonRequest(url, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    KGLog.i("[sdk-log-account]", "[ObterexAccount|getCurrentAccountRoleList]==> roleList:", response);
                    int errCode = response.getInt("errCode");
                    if (errCode == 0) {
                        JSONObject data = response.getJSONObject("data");
                        CurrentRoleListData currentRoleListData = KGUIAccount.getInstance().getKGUIAccountData().getCurrentRoleListData();
                        currentRoleListData.setUid(data.getString("account_id"));
                        currentRoleListData.setRoleNum(data.getString("roleNum"));
                        List<RoleData> roleList = currentRoleListData.getRoleList();
                        // The same list object is cleared and refilled, so anyone holding it sees
                        // the new roles.
                        if (!roleList.isEmpty()) {
                            roleList.clear();
                        }

                        JSONArray roleArray = data.optJSONArray("rolelist");
                        if (roleArray != null) {
                            for(int i = 0; i < roleArray.length(); ++i) {
                                JSONObject roleObj = roleArray.getJSONObject(i);
                                RoleData roleData = new RoleData();
                                roleData.setKingdom(roleObj.getString("kingdom"));
                                roleData.setCityLevel(roleObj.getString("city_level"));
                                roleData.setFpid(roleObj.getString("fpid"));
                                roleData.setPlayerName(roleObj.getString("player_name"));
                                roleData.setPlayerIcon(roleObj.getString("game_icon"));
                                roleData.setIsNow(roleObj.getInt("is_now"));
                                roleData.setIsSelect(roleObj.getInt("is_select"));
                                roleList.add(roleData);
                            }
                        }

                        currentRoleListData.setRoleList(roleList);
                        ObterexAccount.this.updateRoleListResult(0, bizCode);
                    } else {
                        ObterexAccount.this.updateRoleListResult(errCode, bizCode);
                        KGLog.i("[sdk-log-account]", "[ObterexAccount|getCurrentAccountRoleList]==> get role list failed");
                    }
                } catch (JSONException e) {
                    KGLog.w("[sdk-log-account]", "[ObterexAccount|getCurrentAccountRoleList] ==> response data parse failed", e);
                    ObterexAccount.this.updateRoleListResult(ObterexError.FailedToParseAccountResponse.getIntValue(), bizCode);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                KGLog.w("[sdk-log-account]", "[ObterexAccount | getCurrentAccountRoleList] ==> get current account role list failed...", error);
                // A network failure is reported as -1, which updateRoleListResult treats as a
                // generic failure.
                ObterexAccount.this.updateRoleListResult(-1, bizCode);
            }
        });
        // The bearer header carries the same token that is also sent as the "token" parameter.
        request.addHeader("Authorization", "Bearer " + params.get("token"));
        // 10,000 ms, that is 10 s, for the role list request.
        request.setTimeoutMillis(10000);
        NetworkUtils.add(request);
    }

    /**
     * If building the user info fails, the bind still proceeds with the fields already set.
     */
    private void bindKGAccount(String uid, String accessToken, String name, String level) {
        KGLog.i("[sdk-log-account]", "[ObterexAccount|bindKGAccount]==>uid=" + uid + ";name=" + name + ";level=" + level);
        Map<String, String> params = new HashMap<>();
        String socialId = String.format("%s:%s", ObterexAccountType.LorlaBex.getSocialPlatform(), uid);
        params.put("method", "bind");
        params.put("auth_token", this.getSession().getAuthToken());
        params.put("platform_id", socialId);
        params.put("access_token", accessToken);
        params.put("platform_name", name);
        JSONObject userInfo = new JSONObject();

        try {
            userInfo.put("socialType", ObterexAccountType.LorlaBex.getSocialPlatform());
            userInfo.put("socialId", socialId);
            userInfo.put("platform_name", name);
            userInfo.put("level", level);
        } catch (JSONException e) {
            KGLog.w("[sdk-log-account]", "[ObterexAccount|bindKGAccount]==>build platformUserInfo failed", e);
        }

        params.put("platform_user_info", Base64.encodeToString(userInfo.toString().getBytes(), Base64.NO_WRAP));
        this.getSession().authenticate(ObterexAccountType.LorlaBex, params);
    }

    private void switchRole(String fpid, String uid, String token, String name, String level) {
        this.kgSocialLogin(fpid, uid, token, name, level, "switch_role");
    }

    void kgSocialLogin(String fpid, String uid, String accessToken, String name, String level, String actionType) {
        KGLog.i("[sdk-log-account]", "[ObterexAccount | kgSocialLogin] ==> actionType: ", actionType);
        // Saved under KEY_RECENTLY_SESSION, as switchAccount does, so a failed role switch can be
        // restored by onSwitchAccountError.
        LocalStorageUtils.save(KEY_RECENTLY_SESSION, ObterexSession.getInstance().toJsonString());
        logout();
        Map<String, String> params = new HashMap<>();
        String socialId = String.format("%s:%s", ObterexAccountType.LorlaBex.getSocialPlatform(), uid);
        params.put("method", "social_login");
        params.put("social_type", ObterexAccountType.LorlaBex.getSocialPlatform());
        params.put("platform_id", socialId);
        params.put("access_token", accessToken);
        params.put("fpid", fpid);
        params.put("platform_name", name);
        params.put("action_type", actionType);
        JSONObject userInfo = new JSONObject();

        try {
            userInfo.put("socialType", ObterexAccountType.LorlaBex.getSocialPlatform());
            userInfo.put("socialId", socialId);
            // putOpt leaves out a null name or level, so the encoded JSON has no key for it.
            userInfo.putOpt("socialName", name);
            userInfo.putOpt("level", level);
            params.put("platform_user_info", Base64.encodeToString(userInfo.toString().getBytes(), Base64.NO_WRAP));
            this.getSession().authenticate(ObterexAccountType.LorlaBex, params);
        } catch (JSONException e) {
            KGLog.w("[sdk-log-account]", "[ObterexAccount | kgSocialLogin] ==> build platformUserInfo failed", e);
        }

    }

    /**
     * These UI status helpers all return immediately unless the SDK account manager UI is in use.
     */
    void startNewGamesFailed(ObterexError error) {
        if (!isUseUIAccount) {
            return;
        }

        KGLog.e("[sdk-log-account]", "[ObterexAccount | startNewGamesFailed] ==> " + error.toJsonString());
        KGUIAccountUserData uiAccountUserData = KGUIAccount.getInstance().getKGUIAccountData();
        uiAccountUserData.getKGUIStatus().setStatusCode(5002);
        uiAccountUserData.notifyUpdate();
    }

    void switchOtherSocialAccountSucceed () {
        if (!isUseUIAccount) {
            return;
        }

        KGLog.i("[sdk-log-account]", "[ObterexAccount | switchOtherSocialAccountSucceed]");
        KGUIAccountUserData uiAccountUserData = KGUIAccount.getInstance().getKGUIAccountData();
        uiAccountUserData.getKGUIStatus().setStatusCode(5002);
        uiAccountUserData.notifyUpdate();
    }

    void switchOtherSocialAccountFailed (ObterexError error) {
        if (!isUseUIAccount) {
            return;
        }
        KGLog.e("[sdk-log-account]", "[ObterexAccount | switchOtherSocialAccountFailed] ==> " + error.getIntValue());
        KGUIAccountUserData uiAccountUserData = KGUIAccount.getInstance().getKGUIAccountData();
        KGUIStatus kguiStatus = uiAccountUserData.getKGUIStatus();
        kguiStatus.setStatusCode(3101);
        kguiStatus.setStatusMessage(error.getLocalizedErrorMsg());
    }

    /**
     * Records the new LorlaBex id and sets the bound status. The cached role list is then reset
     * and fetched again with code 1008.
     */
    void bindKGAccountSucceed (String uid, String token) {
        if (!isUseUIAccount) {
            return;
        }
        KGLog.i("[sdk-log-account]", "[ObterexAccount | bindKGAccountSucceed]");
        KGUIAccountUserData uiAccountUserData = KGUIAccount.getInstance().getKGUIAccountData();
        SocialUserData kgSocialUserData = uiAccountUserData.getSocialUserDataByType(SocialType.LorlaBex);
        kgSocialUserData.setSocialId(uid);
        uiAccountUserData.getKGUIStatus().setStatusCode(1101);
        uiAccountUserData.notifyUpdate();

        CurrentRoleListData currentRoleListData = uiAccountUserData.getCurrentRoleListData();
        currentRoleListData.setRoleNum("0");
        currentRoleListData.setUid(uid);
        currentRoleListData.getRoleList().clear();
        getCurrentAccountRoleList(uid, token, 1008);
    }

    void bindKGAccountFailed (ObterexError error) {
        if (!isUseUIAccount) {
            return;
        }
        KGLog.e("[sdk-log-account]", "[ObterexAccount | bindKGAccountFailed] ==> " + error.getIntValue());
        KGUIAccountUserData uiAccountUserData = KGUIAccount.getInstance().getKGUIAccountData();
        KGUIStatus kguiStatus = uiAccountUserData.getKGUIStatus();
        kguiStatus.setStatusCode(1102);
        // An overflow error sets no message, so the UI shows only the status.
        if (error == ObterexError.KGAccountOverflow) {
            kguiStatus.setStatusMessage(null);
        } else {
            kguiStatus.setStatusMessage(error.getLocalizedErrorMsg());
        }
        uiAccountUserData.notifyUpdate();
    }

    void bindOtherAccountSucceed (ObterexAccountType accountType, String socialId) {
        if (!isUseUIAccount) {
            return;
        }
        KGLog.i("[sdk-log-account]", "[ObterexAccount | bindOtherAccountSucceed]");
        KGUIAccountUserData uiAccountUserData = KGUIAccount.getInstance().getKGUIAccountData();
        SocialUserData kgSocialUserData = null;
        if (accountType == ObterexAccountType.Facebook) {
            kgSocialUserData = uiAccountUserData.getSocialUserDataByType(SocialType.Facebook);
        } else if (accountType == ObterexAccountType.GooglePlus) {
            kgSocialUserData = uiAccountUserData.getSocialUserDataByType(SocialType.Google);
        } else if (accountType == ObterexAccountType.VK) {
            kgSocialUserData = uiAccountUserData.getSocialUserDataByType(SocialType.VK);
        } else if (accountType == ObterexAccountType.WeChat) {
            kgSocialUserData = uiAccountUserData.getSocialUserDataByType(SocialType.Wechat);
        }

        if (kgSocialUserData != null) {
            kgSocialUserData.setSocialId(socialId);
        }

        uiAccountUserData.getKGUIStatus().setStatusCode(2101);
        uiAccountUserData.notifyUpdate();
    }

    void bindOtherAccountFailed (ObterexError error) {
        if (!isUseUIAccount) {
            return;
        }
        KGLog.e("[sdk-log-account]", "[ObterexAccount | bindOtherAccountFailed] ==> " + error.getIntValue());
        KGUIAccountUserData uiAccountUserData = KGUIAccount.getInstance().getKGUIAccountData();
        KGUIStatus kguiStatus = uiAccountUserData.getKGUIStatus();
        kguiStatus.setStatusCode(2102);
        kguiStatus.setStatusMessage(error.getLocalizedErrorMsg());
        uiAccountUserData.notifyUpdate();
    }

    void unbindOtherAccountSucceed (ObterexAccountType accountType) {
        if (!isUseUIAccount) {
            return;
        }
        KGLog.i("[sdk-log-account]", "[ObterexAccount | unbindOtherAccountSucceed]");
        KGUIAccountUserData uiAccountUserData = KGUIAccount.getInstance().getKGUIAccountData();
        SocialUserData kgSocialUserData = null;
        if (accountType == ObterexAccountType.Facebook) {
            kgSocialUserData = uiAccountUserData.getSocialUserDataByType(SocialType.Facebook);
        } else if (accountType == ObterexAccountType.GooglePlus) {
            kgSocialUserData = uiAccountUserData.getSocialUserDataByType(SocialType.Google);
        } else if (accountType == ObterexAccountType.VK) {
            kgSocialUserData = uiAccountUserData.getSocialUserDataByType(SocialType.VK);
        } else if (accountType == ObterexAccountType.WeChat) {
            kgSocialUserData = uiAccountUserData.getSocialUserDataByType(SocialType.Wechat);
        }

        // The status is updated only for a social type that has a UI entry. Any other type changes
        // nothing.
        if (kgSocialUserData != null) {
            kgSocialUserData.reset();
            uiAccountUserData.getKGUIStatus().setStatusCode(2103);
            uiAccountUserData.notifyUpdate();
        }
    }

    void unbindOtherAccountFailed (ObterexError error) {
        if (!isUseUIAccount) {
            return;
        }
        KGLog.e("[sdk-log-account]", "[ObterexAccount | unbindOtherAccountFailed] ==> " + error.getIntValue());
        KGUIAccountUserData uiAccountUserData = KGUIAccount.getInstance().getKGUIAccountData();
        KGUIStatus kguiStatus = uiAccountUserData.getKGUIStatus();
        kguiStatus.setStatusMessage(error.getLocalizedErrorMsg());
        kguiStatus.setStatusCode(2104);
        uiAccountUserData.notifyUpdate();
    }

    void switchRoleSucceed() {
        if (!isUseUIAccount) {
            return;
        }
        KGLog.i("[sdk-log-account]", "[ObterexAccount | switchRoleSucceed]");
    }

    void switchRoleFailed (ObterexError error) {
        if (!isUseUIAccount) {
            return;
        }
        String errMsg = error.getLocalizedErrorMsg();
        KGLog.e("[sdk-log-account]", "[ObterexAccount | switchRoleFailed] ==> " + errMsg);
        KGUIAccountUserData uiAccountUserData = KGUIAccount.getInstance().getKGUIAccountData();
        uiAccountUserData.getKGUIStatus().setStatusCode(1103);
        uiAccountUserData.getKGUIStatus().setStatusMessage(errMsg);
        uiAccountUserData.notifyUpdate();
    }

    private void updateRoleListResult(int result, int eventCode) {
        if (!isUseUIAccount) {
            return;
        }
        KGUIAccountUserData uiAccountUserData = KGUIAccount.getInstance().getKGUIAccountData();
        // 0 means success, and -101 or -102 get their own status. Any other value, including -1
        // from a network failure, gets the generic failure status.
        if (result != -102 && result != -101) {
            if (result != 0) {
                uiAccountUserData.getKGUIStatus().setStatusCode(1104);
            } else {
                // After a 1004 switch the success status is set and notified once, by the final
                // notifyUpdate. Other codes notify 5002 first and then notify again.
                if (eventCode == 1004) {
                    uiAccountUserData.getKGUIStatus().setStatusCode(1107);
                } else {
                    uiAccountUserData.getKGUIStatus().setStatusCode(5002);
                    uiAccountUserData.notifyUpdate();
                }
            }
        } else {
            uiAccountUserData.getKGUIStatus().setStatusCode(1108);
        }
        uiAccountUserData.notifyUpdate();
    }

    /**
     * Refreshes social bindings and the role list for one account. The event code is passed
     * through to pick the status set when the role list arrives.
     */
    private void syncUserData(String uid, String token, int eventCode) {
        this.getUserSocialInfo();
        this.getCurrentAccountRoleList(uid, token, eventCode);
    }

}
