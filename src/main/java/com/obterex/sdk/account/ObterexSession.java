/*
 * Keeps the SDK's one login session as a process-wide instance. The instance is read back from
 * local storage when the class is first used, and its state moves between Closed, Opened and
 * Active. open() logs in again with the stored auth token, authenticate() logs in, binds or
 * switches with request params built by the caller, and unbind() removes an email or social
 * binding. Each sends its params through RequestHelper, rewrites the shared instance's account
 * fields in the callbacks, saves the instance once it is Active and reports the outcome to
 * ObterexAccount. Social profiles are cached in a static map, and the first login time is kept in
 * local storage.
 */
package com.obterex.sdk.account;

import android.os.Bundle;
import android.text.TextUtils;

import com.obterex.sdk.ObterexError;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.account.ObterexAccountType.Group;
import com.obterex.sdk.account.bi.BiUtil;
import com.obterex.sdk.bi.ObterexBi;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.sdk.utils.RuntimeConstantsUtils;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.ui.account.user.SocialType;
import com.lorlabex.ui.account.user.SocialUserData;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializable so that save() can write the whole object through LocalStorageUtils.writeObject and
 * the static block can read it back. Static fields such as socialInfoMap and the transient
 * firstLogin flag are not part of the stored form.
 */
public class ObterexSession  implements Serializable{

    /**
     * Fixed so that sessions written earlier still match this class when they are deserialized.
     * Changing it makes Java deserialization reject every session already in storage.
     */
    private static final long serialVersionUID = 5549139487452678817L;
    private static final String LOG_TAG = ObterexSession.class.getSimpleName();

    /**
     * Assigned only in the static block below, so every getInstance() call returns the same object
     * for the life of the class.
     */
    private static ObterexSession instance = null;
    /**
     * True when the instance was restored from storage rather than created fresh. It is serialized
     * with the rest of the object and can be changed through setFromCache.
     */
    private boolean isFromCache = false;

    private static final String KEY_SESSION = "session";

    /**
     * Together with authToken, this is the minimum open() needs. If either is null, open() skips
     * the request entirely.
     */
    private String fpid;
    private String sessionKey;
    private ObterexAccountType accountType;
    private String email;
    /**
     * Only set through setExpireOn. It appears in toString and in toJsonString as expire_on.
     */
    private long expireOn;
    private String authToken;
    private String snsPlatform;
    /**
     * Expected to look like "prefix:uid". Callers take the text after the first colon as the uid:
     * "p:77" gives "77".
     */
    private String snsId;
    private String snsName;
    private String snsAccessToken;

    /**
     * Cached copy of the stored first login time, reloaded by saveFirstLoginIfNeeded and
     * isFirstLogin. A stored value of 0 means no time has been saved yet.
     */
    private long firstLoginMillis;
    private static final String KEY_FIRST_LOGIN_MILLIS = "first_login_millis";
    /** Whether the login now active is the one that stored the first login time. */
    private transient boolean firstLogin;

    /**
     * Key of a boolean in the server's authenticate response. When it is true,
     * ObterexSdk.logNewUser is called with the returned fpid.
     */
    private static final String KEY_IS_NEW_USER = "is_new";
    /**
     * Used both as a key in the authenticate response and as the local storage key under which
     * fpid and creation time are saved.
     */
    private static final String KEY_UID_CREATE_TS = "created_ts";

    /**
     * Closed refuses authenticate and unbind. Opened accepts them but is not logged in. Active is
     * logged in, and it is the only state in which save() writes to storage.
     */
    public enum State {
        Closed, Opened, Active
    }

    /**
     * Public and serialized. The static block resets a restored value to Closed, so a cached
     * session must be opened again before it counts as active.
     */
    public State state = State.Closed;

    /** Map: use for cache social info **/
    private static final Map<SocialType, SocialUserData> socialInfoMap = new ConcurrentHashMap<>();

    static {
        // A null result is treated as "nothing stored", and a fresh, empty Closed session is
        // created. A restored session keeps its fpid, auth token and account fields for a later
        // open().
        instance = (ObterexSession)LocalStorageUtils.readObject(KEY_SESSION);
        if (instance == null) {
            instance = new ObterexSession();
        } else {
            instance.isFromCache = true;
            instance.state = State.Closed;
        }
    }

    private ObterexSession() {

    }

    public static ObterexSession getInstance() {
        return instance;
    }

    /**
     * JSON text with the auth token and session key hidden, for logging.
     */
    private static String hideTokensForLog(String json) {
        // Works on a parsed copy, so the caller's text is not changed. Example:
        // {"fpid":"1","auth_token":"abc"} becomes {"fpid":"1","auth_token":"***"}. toJsonString
        // stores the auth token under session_key, which is why that key is masked too. Text that
        // does not parse as a JSON object yields null.
        if (json == null) {
            return null;
        }
        try {
            JSONObject copy = new JSONObject(json);
            if (copy.has("auth_token")) {
                copy.put("auth_token", "***");
            }
            if (copy.has("session_key")) {
                copy.put("session_key", "***");
            }
            return copy.toString();
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Does nothing unless the state is Active, which is why callers set Active before calling it.
     * The object is written before saveFirstLoginIfNeeded runs, so a first login time stored by
     * that call is not in this written copy.
     */
    public void save() {
        if (this.isActive()) {
            LocalStorageUtils.writeObject(KEY_SESSION, this);
            KGLog.i(LOG_TAG, "[ObterexSession] save session to local = " + hideTokensForLog(toJsonString()));
            this.saveFirstLoginIfNeeded();
        }
    }

    /**
     * Forgets the social bindings kept of the account. authenticate() calls it before it overwrites the
     * account fields, and logout and close call it too.
     */
    protected void clear() {
        // Only empties the static social profile map. The account fields on the session are left
        // as they are.
        socialInfoMap.clear();
    }

    /**
     * Close the session.
     */
    public void close() {
        // Drops back to Closed without touching fpid, authToken or storage, so a later open() can
        // log in again with the same token.
        state = State.Closed;
        firstLogin = false;
        this.clear();
    }

    /**
     * Deactivate the session and notify the account of the logout.
     */
    public void logout() {
        // The log runs after deactive, so it still shows the account fields, which deactive does
        // not reset.
        this.deactive();
        KGLog.i(LOG_TAG, "[ObterexSession] logout session = " + hideTokensForLog(this.toJsonString()));
        ObterexAccount.getInstance().onLogout();
    }

    /**
     * Deactivate the session: log out of the social platform if needed and set state to Opened.
     */
    public void deactive() {
        // A social account also logs out of its platform, through
        // ObterexSdk.callApi("Social.logout") with the social type in a Bundle. A null accountType
        // skips this step.
        if(this.accountType != null && this.accountType.getGroup().equals(ObterexAccountType.Group.Social)) {
            Bundle bundle = new Bundle();
            bundle.putString("social_type", this.accountType.getSocialType());
            ObterexSdk.callApi("Social.logout", new Class[]{Bundle.class}, bundle);
        }
        // Opened rather than Closed, so authenticate() and unbind() are accepted again. The stored
        // copy and the account fields are left unchanged.
        state = State.Opened;
        firstLogin = false;
        this.clear();
    }

    /**
     * Open the session with a token_login request.
     * If the fpid or auth token is missing, the session becomes Opened and
     * ObterexAccount.onOpenSession(false) is called.
     */
    public void open() {
        // Without both values no token login is possible. The caller is told at once that opening
        // failed, and the state becomes Opened so a normal login can follow.
        if (fpid == null || authToken == null) {
            state = State.Opened;
            ObterexAccount.getInstance().onOpenSession(false);
            return;
        }

        // The request carries only the method name and the stored auth token.
        Map<String, String> params = new HashMap<>();
        params.put("method", "token_login");
        params.put("auth_token", authToken);
        KGLog.i("[sdk-log-account]", "[ObterexSession]: token_login loginParams = ", hideTokensForLog(new JSONObject(params).toString()));

        RequestHelper.request(params, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject data) {
                try {
                    KGLog.i("[sdk-log-account]", "[ObterexSession | open | onSuccess] ==> ", hideTokensForLog(data.toString()));

                    // The server's reply replaces fpid and auth token. If either key is missing,
                    // getString throws before the state becomes Active, and no onOpenSession
                    // callback is sent.
                    ObterexSession.getInstance().fpid = data.getString("fpid");
                    ObterexSession.getInstance().authToken = data.getString("auth_token");
                    // Active must be set before save(), or save() writes nothing.
                    // onOpenSession(true) comes only after the session is stored.
                    state = State.Active;
                    save();
                    ObterexAccount.getInstance().onOpenSession(true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(ObterexError e) {
                KGLog.w("[sdk-log-account]", "[ObterexSession | open | onError] ==> " + e.getLocalizedErrorMsg());
                // Any failure leaves the session Opened, so a later authenticate() is still
                // accepted.
                state = State.Opened;

                // Compared by int value. A cancelled login is reported as a login error and gets
                // no onOpenSession callback.
                if (e.getIntValue() == ObterexError.AccountCanceled.getIntValue()) {
                    ObterexAccount.getInstance().onLoginError(e);
                    return;
                }

                // For an invalid token, the LorlaBex UI account cache is tried first. If it
                // handles the login, no onOpenSession callback is sent from here. Otherwise the
                // user is logged out and a fresh login starts with the same account type.
                if (e == ObterexError.InvalidAuthToken) {
                    boolean loggedInFromCache = usedUIAccountCacheLogin();
                    if (!loggedInFromCache) {
                        ObterexAccount.getInstance().logout();
                        // Uses the session's current account type, so the user is sent into the
                        // same kind of login they had before.
                        ObterexAccount.getInstance().login(accountType);
                        KGLog.w("[sdk-log-account]", "[ObterexSession | open | onError] ==> login with account type");
                    }
                } else {
                    ObterexAccount.getInstance().onOpenSession(false);
                }
            }
        });
    }

    /**
     * Returns true only when a LorlaBex session matches a kept-login entry in the UI account
     * cache and a token login has been started from it.
     */
    private boolean usedUIAccountCacheLogin() {
        // Applies only to LorlaBex sessions with a snsId that contains a colon. Any other case
        // returns false, and the caller then logs out and starts a new login.
        if (ObterexSession.getInstance().accountType == ObterexAccountType.LorlaBex) {
            if (this.snsId != null) {
                int colonIndex = this.snsId.indexOf(":");
                if (colonIndex < 0) return false;
                // Example: snsId "p:77" gives snsUid "77".
                String snsUid = this.snsId.substring(colonIndex + 1);
                String uiAccounts = LocalStorageUtils.retrieve(ObterexAccount.KEY_KG_ACCOUNT_INFO, null);
                // A stored value must be longer than two characters, so an empty array "[]" is
                // skipped without parsing.
                if (!TextUtils.isEmpty(uiAccounts) && uiAccounts.length() > 2) {
                    try {
                        JSONArray array = new JSONArray(uiAccounts);
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject accountObj = array.getJSONObject(i);

                            // getBoolean throws when isKeepLogin is missing or is not a boolean.
                            // That sends the whole cache to the catch below, which wipes it. Only
                            // entries marked to keep login can match.
                            if (accountObj.getBoolean("isKeepLogin")) {
                                String uid = accountObj.optString("uid");
                                if (snsUid.equals(uid)) {

                                    KGLog.i("[sdk-log-account]", "[ObterexSession | usedUIAccountCacheLogin] ==> use kgAccount cache authenticate");

                                    // The token is required. A missing token also counts as a
                                    // parse failure, which wipes the cache.
                                    String token = accountObj.getString("token");
                                    String accountName = accountObj.optString("name");
                                    String level = accountObj.optString("level");
                                    // Set to Opened before handing off to kgSocialLogin with
                                    // action type token_login, using the session's fpid and the
                                    // cached token, name and level.
                                    this.state = State.Opened;
                                    ObterexAccount.getInstance().kgSocialLogin(ObterexSession.getInstance().fpid, uid, token, accountName, level, "token_login");
                                    return true;
                                }
                            }
                        }
                    } catch (JSONException e) {
                        KGLog.w("[sdk-log-account]", "[ObterexSession | usedUIAccountCacheLogin] ==> parse local cache failed", e);
                        // A cache that does not parse is removed, so later calls find nothing to
                        // parse and return false.
                        LocalStorageUtils.wipe(ObterexAccount.KEY_KG_ACCOUNT_INFO);
                    }
                }
            }
        }
        return false;
    }

    /**
     * Send an unbind account request. If the session is not opened,
     * onUnbindAccountError is called with UserNotLoggedIn.
     * @param params
     */
    public void unbind(final ObterexAccountType unbindAccountType, final Map<String, String> params) {
        // Unlike authenticate(), a refusal here is reported through onUnbindAccountError with
        // UserNotLoggedIn.
        if (!this.isOpened()) {
            KGLog.e(LOG_TAG, "In authenticate(): session not opened.");
            ObterexAccount.getInstance().onUnbindAccountError(ObterexError.UserNotLoggedIn);
            return;
        }

        // The caller's params are sent as given. Their method value is reused as the name in the
        // monitoring trace on a connection failure.
        RequestHelper.request(params, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject data) {
                try {
                    KGLog.i("[sdk-log-account]", "[ObterexSession|unbind|onSuccess]==> ", hideTokensForLog(data.toString()));

                    // Removing an email binding clears the email in every case. The account type
                    // falls back to Express only when the current type is itself in the Email
                    // group.
                    if (unbindAccountType.getGroup().equals(ObterexAccountType.Group.Email)) {
                        if (ObterexSession.getInstance().getAccountType().getGroup().equals(ObterexAccountType.Group.Email)) {
                            ObterexSession.getInstance().setAccountType(ObterexAccountType.Express);
                        }
                        ObterexSession.getInstance().setEmail(null);
                    } else if (unbindAccountType.getGroup().equals(ObterexAccountType.Group.Social)) {

                        // Removing a social binding clears all sns fields and sets Express,
                        // whatever the current account type was.
                        Bundle bundle = new Bundle();
                        // The platform logged out is the one unbound.
                        bundle.putString("social_type", unbindAccountType.getSocialType());
                        ObterexSdk.callApi("Social.logout", new Class[]{Bundle.class}, bundle);

                        ObterexSession.getInstance().setSnsAccessToken(null);
                        ObterexSession.getInstance().setSnsId(null);
                        ObterexSession.getInstance().setSnsName(null);
                        ObterexSession.getInstance().setSnsPlatform(null);
                        ObterexSession.getInstance().setAccountType(ObterexAccountType.Express);
                    }

                    // The server issues a new fpid and auth token. The session key is cleared, and
                    // Active is set so the save() below writes the session.
                    ObterexSession.getInstance().setFpid(data.getString("fpid"));
                    ObterexSession.getInstance().setAuthToken(data.getString("auth_token"));
                    ObterexSession.getInstance().setSessionKey(null);
                    ObterexSession.getInstance().setState(State.Active);
                    // The server time is kept only when the reply includes it, stored as text
                    // under fp_session_ts.
                    if (data.has("server_time")) {
                        LocalStorageUtils.save("fp_session_ts", data.getString("server_time"));
                    }
                    // Saves the outer session object. save() on the listener would not compile,
                    // because the listener has no such method.
                    ObterexSession.this.save();
                    // The unbind-specific callback runs first, then the general success callback
                    // with the updated session.
                    ObterexAccount.getInstance().unbindOtherAccountSucceed(unbindAccountType);
                    ObterexAccount.getInstance().onUnbindAccountSuccess(ObterexSession.getInstance());

                } catch (JSONException e) {
                    KGLog.w("[sdk-log-account]", "[ObterexSession|unbind|onSuccess]", e);
                    e.printStackTrace();
                    ObterexAccount.getInstance().unbindOtherAccountFailed(ObterexError.FailedToParseAccountResponse);
                    ObterexAccount.getInstance().onUnbindAccountError(ObterexError.FailedToParseAccountResponse);
                }
            }

            @Override
            public void onError(ObterexError e) {
                KGLog.w("[sdk-log-account]", "[ObterexSession] Unbind error = " + e.getLocalizedErrorMsg());

                // An invalid token is reported to both callbacks as SessionExpired. Any other
                // error is passed through unchanged.
                if (e == ObterexError.InvalidAuthToken) {
                    ObterexAccount.getInstance().unbindOtherAccountFailed(ObterexError.SessionExpired);
                    ObterexAccount.getInstance().onUnbindAccountError(ObterexError.SessionExpired);
                } else {
                    ObterexAccount.getInstance().unbindOtherAccountFailed(e);
                    ObterexAccount.getInstance().onUnbindAccountError(e);
                }
                // Only connection failures are traced. The channel is the platform of the
                // session's current account type when that type is social, and stays empty
                // otherwise.
                if (e == ObterexError.FailedToConnectToAccountServer) {
                    String channel = "";
                    Group accountGroup = ObterexSession.this.accountType.getGroup();
                    if(accountGroup == Group.Social) {
                        channel = ObterexSession.this.accountType.getSocialPlatform();
                    }
                    JSONObject errorData = new JSONObject();
                    JsonUtil.put(errorData, "error_code",e.getIntValue());
                    JsonUtil.put(errorData, "error_message", e.getErrorMsg());
                    JsonUtil.put(errorData, "url", RuntimeConstantsUtils.getPassportClientEndpoint());
                    JsonUtil.put(errorData, "channel", channel);
                    ObterexBi.getInstance().traceMonitoringLog(params.get("method"),errorData.toString());
                }
            }
        });
    }

    /**
     * Send an authentication request. Does nothing if the session is not opened.
     * @param accountType
     * @param params
     */
    public void authenticate(final ObterexAccountType accountType, final Map<String, String> params) {

        // Returns without any callback when the session is Closed. oldStateIsActive then decides
        // the outcome: false reports a login result, true reports a bind result.
        if (!this.isOpened()) {
            KGLog.e(LOG_TAG, "In authenticate(): session not opened.");
            return;
        }
        final boolean oldStateIsActive = this.isActive();

        RequestHelper.request(params, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject data) {

                try {
                    KGLog.i("[sdk-log-account]", "[ObterexSession | onSuccess] ==> data: ", hideTokensForLog(data.toString()));

                    // Drops cached social profiles before the account fields are overwritten for
                    // the new account.
                    clear();

                    // This accountType is the method parameter, which shadows the field. The field
                    // is written through getInstance(), while the sns fields below belong to the
                    // outer session.
                    ObterexSession.getInstance().accountType = accountType;
                    String socialType = null;
                    if (accountType.getGroup().equals(ObterexAccountType.Group.Social)) {
                        // For social accounts, snsPlatform is the enum constant's name. The id,
                        // name, token and email come from the request params and may be null when
                        // absent.
                        snsPlatform = accountType.name();
                         snsId = params.get("platform_id");
                         snsName = params.get("platform_name");
                         snsAccessToken =  params.get("access_token");
                         email = params.get("platform_email");

                         socialType = params.get("social_type");
                    } else {
                        email = params.get("email");
                        // Non-social accounts drop any social identity left over from an earlier
                        // social login.
                        snsPlatform = snsId = snsName = snsAccessToken = null;
                    }

                    ObterexSession.getInstance().setFpid(data.getString("fpid"));
                    ObterexSession.getInstance().setAuthToken(data.getString("auth_token"));
                    // Active before save(), as save() writes only in that state.
                    ObterexSession.getInstance().setState(State.Active);
                    save();


                    // A created_ts of "0" or no created_ts means the account is not new. Otherwise
                    // the value must be decimal digits. Example: "12345" is saved as
                    // {"fpid":…,"created_ts":12345} under the created_ts key.
                    if(data.has(KEY_UID_CREATE_TS) && !"0".equals(data.getString(KEY_UID_CREATE_TS))) {
                        // The new account's session starts here, so that the SDK's new-user and login reports that follow carry these.
                        ContextUtils.startSession(ObterexSession.getInstance().getFpid());
                        ContextUtils.getCurrentUser().update(socialType,snsId,email,data.getString(KEY_UID_CREATE_TS));
                        JSONObject obj = new JSONObject();
                        obj.put("fpid",ObterexSession.getInstance().getFpid());
                        obj.put("created_ts", Long.parseLong(data.getString(KEY_UID_CREATE_TS),10));
                        KGLog.i(LOG_TAG,KEY_UID_CREATE_TS,":",obj);
                        LocalStorageUtils.save(KEY_UID_CREATE_TS,obj.toString());
                    } else {
                        KGLog.i(LOG_TAG,"ObteRexSession fpid is not new user");
                    }

                    if (data.has(KEY_IS_NEW_USER) && data.getBoolean(KEY_IS_NEW_USER)) {
                        ObterexSdk.logNewUser(data.getString("fpid"));
                    }

                    // social_login reports a role switch or another social account switch. Other
                    // methods report a bind success only when the UI account is in use and the
                    // method is bind.
                    final String method = params.get("method");
                    if ("social_login".equals(method)) {
                        if (accountType == ObterexAccountType.LorlaBex) {
                            // A LorlaBex token login only logs success. Any other LorlaBex
                            // social login counts as a role switch.
                            if ("token_login".equals(params.get("action_type"))) {
                                KGLog.i("[sdk-log-account]", "[ObterexSession | authenticate | onSuccess] ==> token login succeed");
                            } else {
                                ObterexAccount.getInstance().switchRoleSucceed();
                                if (ObterexLoginHelp.getInstance().useUserCenter()) {
                                    BiUtil.biSwitchRole(ObterexSession.this.snsId, 1, "");
                                }
                            }
                        } else {
                            ObterexAccount.getInstance().switchOtherSocialAccountSucceed();
                        }
                    } else {
                        if (ObterexAccount.getInstance().isUseUIAccount) {
                            if ("bind".equals(method)) {
                                if (accountType == ObterexAccountType.LorlaBex) {
                                    // indexOf returns -1 when there is no colon, and substring(0)
                                    // then keeps the whole id. "a:77" gives "77", and "77" stays
                                    // "77".
                                    int colonIndex = snsId.indexOf(":");
                                    String uid = snsId.substring(colonIndex + 1);
                                    ObterexAccount.getInstance().bindKGAccountSucceed(uid, snsAccessToken);
                                    if (ObterexLoginHelp.getInstance().useUserCenter()) {
                                        BiUtil.biBindRole(ObterexSession.this.snsId, 1, "");
                                    }
                                } else {
                                    int colonIndex = snsId.indexOf(":");
                                    String uid = snsId.substring(colonIndex + 1);
                                    ObterexAccount.getInstance().bindOtherAccountSucceed(accountType, uid);
                                }
                            }
                        }
                    }

                    // oldStateIsActive was captured before the request, so a session that was
                    // already logged in reports a bind even though it was Active again here
                    // anyway.
                    if (!oldStateIsActive) {
                        KGLog.i(LOG_TAG, "[ObterexSession | authenticate | onSuccess] ==> onLoginSuccess");
                        ObterexAccount.getInstance().onLoginSuccess(ObterexSession.getInstance());
                    } else {
                        KGLog.i(LOG_TAG, "[ObterexSession | authenticate | onSuccess] ==> onBindAccountSuccess");
                        // Binding a LorlaBex account is logged here as well when the user center
                        // is in use, independently of the bind branch above.
                        if (ObterexLoginHelp.getInstance().useUserCenter() && accountType == ObterexAccountType.LorlaBex) {
                            BiUtil.biBindRole(ObterexSession.this.snsId, 1, "");
                        }
                        ObterexAccount.getInstance().onBindAccountSuccess(ObterexSession.getInstance());
                    }
                } catch (JSONException e) {
                    // The parse failure follows the same method dispatch as the success path,
                    // calling the matching failure callbacks with FailedToParseAccountResponse.
                    final String method = params.get("method");

                    if ("social_login".equals(method)) {
                        if (accountType == ObterexAccountType.LorlaBex) {
                            if ("token_login".equals(params.get("action_type"))) {
                                KGLog.w("[sdk-log-account]", "[ObterexSession | authenticate | onSuccess | catch] ==> token login failed");
                                // A failed LorlaBex token login restarts the LorlaBex login
                                // and returns. It skips the login and bind error callbacks.
                                cacheKGTokenLoginFailed();
                                return;
                            } else {
                                if (ObterexLoginHelp.getInstance().useUserCenter()) {
                                    BiUtil.biSwitchRole(ObterexSession.this.snsId, 0, e.getMessage());
                                }
                                ObterexAccount.getInstance().switchRoleFailed(ObterexError.FailedToParseAccountResponse);
                            }
                        } else {
                            ObterexAccount.getInstance().switchOtherSocialAccountFailed(ObterexError.FailedToParseAccountResponse);
                        }
                    } else {
                        if ("bind".equals(method)) {
                            if (accountType == ObterexAccountType.LorlaBex) {
                                if (ObterexLoginHelp.getInstance().useUserCenter()) {
                                    BiUtil.biBindRole(ObterexSession.this.snsId, 0, e.getMessage());
                                }
                                ObterexAccount.getInstance().bindKGAccountFailed(ObterexError.FailedToParseAccountResponse);
                            } else {
                                ObterexAccount.getInstance().bindOtherAccountFailed(ObterexError.FailedToParseAccountResponse);
                            }
                        } else if ("login".equals(method)) {
                            // A plain login that fails here is reported to startNewGamesFailed
                            // before the general login error below.
                            ObterexAccount.getInstance().startNewGamesFailed(ObterexError.FailedToParseAccountResponse);
                        }
                    }

                    // For a session that was not logged in, isSwitchAccountLogin decides between a
                    // login error and a switch-account error.
                    if (!oldStateIsActive) {
                        if (!ObterexAccount.getInstance().isSwitchAccountLogin) {
                            ObterexAccount.getInstance().onLoginError(ObterexError.FailedToParseAccountResponse);
                        } else {
                            ObterexAccount.getInstance().onSwitchAccountError(ObterexError.FailedToParseAccountResponse);
                        }
                    } else {
                        ObterexAccount.getInstance().onBindAccountError(ObterexError.FailedToParseAccountResponse);
                    }
                }
            }

            @Override
            public void onError(ObterexError error) {
                KGLog.w("[sdk-log-account]", "[ObterexSession] authenticate error = " + error.toJsonString());

                // The platform or email is already bound to another account. A social platform is
                // logged out first, so its login does not stay active.
                if (error == ObterexError.RepeatBind) {

                    if(accountType.getGroup().equals(Group.Social)) {
                        Bundle bundle = new Bundle();
                        bundle.putString("social_type", accountType.getSocialType());
                        ObterexSdk.callApi("Social.logout", new Class[]{Bundle.class}, bundle);
                    }

                    // The conflicting platform id is attached to the error as its extra, and stays
                    // null when params has no platform_id.
                    String conflictId = null;
                    if (params.containsKey("platform_id")) {
                        conflictId = params.get("platform_id");
                    }
                    ObterexError specifiedError = null;
                    // Only these four platforms get their own error. Every other type, including
                    // LorlaBex and email, gets AccountBoundToOther.
                    switch (accountType) {
                        case Facebook:
                            specifiedError = ObterexError.FacebookAccountBoundToOther;
                            break;
                        case VK:
                            specifiedError = ObterexError.VkAccountBoundToOther;
                            break;
                        case GooglePlus:
                            specifiedError = ObterexError.GooglePlusAccountBoundToOther;
                            break;
                        case WeChat:
                            specifiedError = ObterexError.WechatAccountBoundToOther;
                            break;
                        default:
                            specifiedError = ObterexError.AccountBoundToOther;
                            break;
                    }

                    specifiedError.setExtra(conflictId);
                    final String method = params.get("method");

                    // Same dispatch as the other failure paths, but using the platform-specific
                    // error chosen above.
                    if ("social_login".equals(method)) {
                        if (accountType == ObterexAccountType.LorlaBex) {
                            if ("token_login".equals(params.get("action_type"))) {
                                KGLog.w("[sdk-log-account]", "[ObterexSession | authenticate | onError-1] ==> token login failed");
                                cacheKGTokenLoginFailed();
                                return;
                            } else {
                                if (ObterexLoginHelp.getInstance().useUserCenter()) {
                                    BiUtil.biSwitchRole(snsId, 0, error.toJsonString());
                                }
                                ObterexAccount.getInstance().switchRoleFailed(specifiedError);
                            }
                        } else {
                            ObterexAccount.getInstance().switchOtherSocialAccountFailed(specifiedError);
                        }
                    } else {
                        if ("bind".equals(method)) {
                            if (accountType == ObterexAccountType.LorlaBex) {
                                if (ObterexLoginHelp.getInstance().useUserCenter()) {
                                    BiUtil.biBindRole(snsId, 0, error.toJsonString());
                                }
                                ObterexAccount.getInstance().bindKGAccountFailed(specifiedError);
                            } else {
                                ObterexAccount.getInstance().bindOtherAccountFailed(specifiedError);
                            }
                        } else if ("login".equals(method)) {
                            ObterexAccount.getInstance().startNewGamesFailed(specifiedError);
                        }
                    }

                    // RepeatBind always ends with onBindAccountError, whatever the earlier state
                    // was, and returns before the connection trace below.
                    ObterexAccount.getInstance().onBindAccountError(specifiedError);
                    return;
                }

                // A session that was not logged in treats the failure as a failed login or switch
                // and passes the error through unchanged.
                if (!oldStateIsActive) {
                    final String method = params.get("method");

                    if ("social_login".equals(method)) {
                        // The LorlaBex token-login check this comment describes.
                        if (accountType == ObterexAccountType.LorlaBex) {
                            // Every branch below handles a LorlaBex token-login failure the same
                            // way. It restarts the login and returns early, so the connection
                            // failure trace at the end is skipped.
                            if ("token_login".equals(params.get("action_type"))) {
                                KGLog.w("[sdk-log-account]", "[ObterexSession | authenticate | onError-2] ==> token login failed");
                                cacheKGTokenLoginFailed();
                                return;
                            } else {
                                if (ObterexLoginHelp.getInstance().useUserCenter()) {
                                    BiUtil.biSwitchRole(snsId, 0, error.toJsonString());
                                }
                                ObterexAccount.getInstance().switchRoleFailed(error);
                            }
                        } else {
                            ObterexAccount.getInstance().switchOtherSocialAccountFailed(error);
                        }
                    } else {
                        if ("bind".equals(method)) {
                            if (accountType == ObterexAccountType.LorlaBex) {
                                if (ObterexLoginHelp.getInstance().useUserCenter()) {
                                    BiUtil.biBindRole(snsId, 0, error.toJsonString());
                                }
                                ObterexAccount.getInstance().bindKGAccountFailed(error);
                            } else {
                                ObterexAccount.getInstance().bindOtherAccountFailed(error);
                            }
                        } else if ("login".equals(method)) {
                            ObterexAccount.getInstance().startNewGamesFailed(error);
                        }
                    }

                    // After the method-specific callback, the general login or switch-account
                    // error is sent.
                    if (!ObterexAccount.getInstance().isSwitchAccountLogin) {
                        ObterexAccount.getInstance().onLoginError(error);
                    } else {
                        ObterexAccount.getInstance().onSwitchAccountError(error);
                    }
                } else {

                    // For a session that was already logged in, an invalid token means the session
                    // ran out. Every callback receives SessionExpired instead of the raw error.
                    if (error == ObterexError.InvalidAuthToken) {
                        final String method = params.get("method");

                        if ("social_login".equals(method)) {
                            if (accountType == ObterexAccountType.LorlaBex) {
                                if ("token_login".equals(params.get("action_type"))) {
                                    KGLog.w("[sdk-log-account]", "[ObterexSession | authenticate | onError-3] ==> token login failed");
                                    cacheKGTokenLoginFailed();
                                    return;
                                } else {
                                    if (ObterexLoginHelp.getInstance().useUserCenter()) {
                                        BiUtil.biSwitchRole(snsId, 0, error.toJsonString());
                                    }
                                    ObterexAccount.getInstance().switchRoleFailed(ObterexError.SessionExpired);
                                }
                            } else {
                                ObterexAccount.getInstance().switchOtherSocialAccountFailed(ObterexError.SessionExpired);
                            }
                        } else {
                            if ("bind".equals(method)) {
                                if (accountType == ObterexAccountType.LorlaBex) {
                                    if (ObterexLoginHelp.getInstance().useUserCenter()) {
                                        BiUtil.biBindRole(snsId, 0, error.toJsonString());
                                    }
                                    ObterexAccount.getInstance().bindKGAccountFailed(ObterexError.SessionExpired);
                                } else {
                                    ObterexAccount.getInstance().bindOtherAccountFailed(ObterexError.SessionExpired);
                                }
                            } else if ("login".equals(method)) {
                                ObterexAccount.getInstance().startNewGamesFailed(ObterexError.SessionExpired);
                            }
                        }

                        ObterexAccount.getInstance().onBindAccountError(ObterexError.SessionExpired);
                    } else {
                        // Other errors on a logged-in session are passed through unchanged, and
                        // always end with onBindAccountError.
                        final String method = params.get("method");

                        if ("social_login".equals(method)) {
                            if (accountType == ObterexAccountType.LorlaBex) {
                                if ("token_login".equals(params.get("action_type"))) {
                                    KGLog.w("[sdk-log-account]", "[ObterexSession | authenticate | onError-4] ==> token login failed");
                                    cacheKGTokenLoginFailed();
                                    return;
                                } else {
                                    if (ObterexLoginHelp.getInstance().useUserCenter()) {
                                        BiUtil.biSwitchRole(snsId, 0, error.toJsonString());
                                    }
                                    ObterexAccount.getInstance().switchRoleFailed(error);
                                }
                            } else {
                                ObterexAccount.getInstance().switchOtherSocialAccountFailed(error);
                            }
                        } else {
                            if ("bind".equals(method)) {
                                if (accountType == ObterexAccountType.LorlaBex) {
                                    ObterexAccount.getInstance().bindKGAccountFailed(error);
                                    if (ObterexLoginHelp.getInstance().useUserCenter()) {
                                        BiUtil.biBindRole(snsId, 0, error.toJsonString());
                                    }
                                } else {
                                    ObterexAccount.getInstance().bindOtherAccountFailed(error);
                                }
                            } else if ("login".equals(method)) {
                                ObterexAccount.getInstance().startNewGamesFailed(error);
                            }
                        }

                        ObterexAccount.getInstance().onBindAccountError(error);
                    }
                }
                // Reached by every path that did not return earlier. The channel is the requested
                // account type's platform when that type is social.
                if (error == ObterexError.FailedToConnectToAccountServer) {
                    String channel = "";
                    Group accountGroup = accountType.getGroup();
                    if(accountGroup == Group.Social) {
                        channel = accountType.getSocialPlatform();
                    }
                    JSONObject errorData = new JSONObject();
                    JsonUtil.put(errorData, "error_code",error.getIntValue());
                    JsonUtil.put(errorData, "error_message", error.getErrorMsg());
                    JsonUtil.put(errorData, "url", RuntimeConstantsUtils.getPassportClientEndpoint());
                    JsonUtil.put(errorData, "channel", channel);
                    ObterexBi.getInstance().traceMonitoringLog(params.get("method"),errorData.toString());
                }
            }
        });
    }

    /**
     * The session is set to Opened before logout and login, so the new LorlaBex login is
     * accepted by authenticate().
     */
    private void cacheKGTokenLoginFailed() {
        // The state is set before logout() and login() run, so the new login is not refused for a
        // Closed session.
        state = State.Opened;
        ObterexAccount.getInstance().logout();
        ObterexAccount.getInstance().login(ObterexAccountType.LorlaBex);
    }

    /**
     * Save the first login time in local storage if it is not saved yet.
     */
    private void saveFirstLoginIfNeeded() {
        // Only a logged-in session can record a first login, matching the check in save().
        if(!this.isActive()) {
            return;
        }
        // A stored 0 means no login has been recorded on this device. The current time is then
        // saved and the flag marks this login as the first.
        firstLoginMillis = LocalStorageUtils.retrieveLong(KEY_FIRST_LOGIN_MILLIS, 0);
        if(firstLoginMillis == 0) { // If the first login time is not saved
            KGLog.i(LOG_TAG, "This is the first time the user logs in");
            // Transient, so the flag lives only in this process until deactive or close resets it.
            firstLogin = true;
            firstLoginMillis = System.currentTimeMillis();
            LocalStorageUtils.save(KEY_FIRST_LOGIN_MILLIS, firstLoginMillis);
        }
    }

    /**
     * Judge if this is the first login of this user on this device.
     * Note that this is determined by local storage so if the user plays on another device,
     * this function would return false even if it is actually the first login.
     */
    public boolean isFirstLogin() {
        // If not login
        if(!this.isActive()) {
            // A session that is not logged in is never a first login.
            return false;
        }
        // Check local storage (save() stores the time before the login is told: the login that stored it is the first)
        firstLoginMillis = LocalStorageUtils.retrieveLong(KEY_FIRST_LOGIN_MILLIS, 0);
        // True on the login that stored the time, even though the stored value is no longer 0.
        // After a restart, firstLogin is false and the stored time is non-zero, so the result is
        // false.
        if(firstLoginMillis == 0 || firstLogin) {
            return true;
        }
        return false;
    }

    public boolean isActive() {
        // Only Active counts. An Opened session is not logged in.
        return state.equals(State.Active);
    }

    public boolean isOpened() {
        // True for both Opened and Active.
        return !state.equals(State.Closed);
    }

    /* Getter and Setter */

    public String getFpid() {
        return fpid;
    }

    public String getSessionKey() {
        return sessionKey;
    }


    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public ObterexAccountType getAccountType() {
        return accountType;
    }

    public String getEmail() {
        return email;
    }

    public String getSnsPlatform() {
        return snsPlatform;
    }

    public String getSnsId() {
        return snsId;
    }

    public String getSnsName() {
        return snsName;
    }

    public String getSnsAccessToken() {
        return snsAccessToken;
    }

    /**
     * Returns the field as last loaded by saveFirstLoginIfNeeded or isFirstLogin, or as restored
     * with the session. It does not read storage itself.
     */
    public long getFirstLoginMillis() {
        return firstLoginMillis;
    }

    public void setState(State state) {
        // Only changes the state in memory. Nothing is saved until save() runs in the Active
        // state.
        this.state = state;
    }

    public void setExpireOn(long expireOn) {
        this.expireOn = expireOn;
    }

    public void setFromCache(boolean fromCache) {
        isFromCache = fromCache;
    }

    public void setFpid(String fpid) {
        this.fpid = fpid;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setAccountType(ObterexAccountType accountType) {
        // A null type is accepted but logged. toJsonString then writes a JSON null, and deactive
        // skips the social logout.
        if (accountType == null) {
            KGLog.w(LOG_TAG, "DebugAccountType ObterexSession setAccountType accountType = null");
        }
        this.accountType = accountType;
    }

    public void setSnsAccessToken(String snsAccessToken) {
        this.snsAccessToken = snsAccessToken;
    }

    public void setSnsId(String snsId) {
        this.snsId = snsId;
    }

    public void setSnsName(String snsName) {
        this.snsName = snsName;
    }

    public void setSnsPlatform(String snsPlatform) {
        this.snsPlatform = snsPlatform;
    }

    public void updateSocialInfo(List<SocialUserData> socialInfos, boolean clearBefore) {
        // A null list changes nothing, even when clearBefore is true. Without clearBefore the new
        // entries are merged into the map, and for a repeated type the later entry wins.
        if (socialInfos != null && socialInfoMap != null) {
            if (clearBefore) {
                socialInfoMap.clear();
            }
            for (SocialUserData data : socialInfos) {
                socialInfoMap.put(data.getType(), data);
            }
        }
    }

    public SocialUserData getSocialInfo(SocialType type) {
        // Returns null when no profile is cached for the type. ConcurrentHashMap.get throws
        // NullPointerException for a null type.
        return socialInfoMap != null ? socialInfoMap.get(type) : null;
    }

    @Override
    public String toString() {
        return String.format("{fpid=%s, authToken=%s, expires=%d}", this.fpid, this.authToken, this.expireOn);
    }

    public String toJsonString() {
        // A null type is logged but not rejected. It is written as JSON null below.
        if (accountType == null) {
            KGLog.w(LOG_TAG, "DebugAccountType ObterexSession toJsonString accountType = null");
        }
        // The auth token goes under session_key, and only when it is set. org.json's put removes a
        // key whose value is null, so a null fpid, email or sns field leaves that key out.
        // sessionKey and snsAccessToken are never written.
        JSONObject object = new JSONObject();
        try {
            object.put("fpid", fpid);
            if (authToken != null) object.put("session_key", authToken);
            object.put("email", email);
            object.put("expire_on", expireOn);
            object.put("account_type", accountType == null ? JSONObject.NULL : accountType.name());
            object.put("sns_platform", snsPlatform);
            object.put("sns_id", snsId);
            object.put("sns_name", snsName);
            return object.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached only when building the JSON failed. hideTokensForLog passes the null through to
        // the log.
        return null;
    }

    public interface OnRefreshSessionListener {
        /**
         * Receives whether a session refresh succeeded.
         */
        void refreshSessionFinish(boolean success);
    }
}
