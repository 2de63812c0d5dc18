/*
 * Bridges Unity scripts to the SDK account system on Android. Static methods called from Unity
 * post work to the UI thread of the activity saved by setGameObject and forward it to the
 * ObterexAccount singleton, turning an integer account type into a name through a fixed table.
 * Results come back asynchronously through AccountDelegate, installed by openSession, which relays
 * each event to a Unity GameObject with UnitySendMessage. loginWithU8 instead builds and signs its
 * own passport request, adding device and game parameters and an HMAC-SHA256 authorization value,
 * and sends the login result to the same GameObject itself.
 */
package com.obterex.sdk.unity3d;

import android.app.Activity;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.account.ObterexAccount;
import com.obterex.sdk.account.ObterexAccountType;
import com.obterex.sdk.account.ObterexSession;
import com.obterex.sdk.internal.ObterexJsonRequest;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.DeviceUtils;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.sdk.utils.NetworkUtils;
import com.obterex.sdk.utils.RuntimeConstantsUtils;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.unity3d.player.UnityPlayer;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state is static; setGameObject must run before any method that posts through activity,
 * because until then activity is null and those calls throw NullPointerException.
 */
public class ObterexAccountWrapper {
    // TAG
    private final static String LOG_TAG = ObterexAccountWrapper.class.getSimpleName();

    // 属性
    private static Activity activity;
    /**
     * Name of the Unity GameObject that receives every UnitySendMessage call from this class, from
     * the delegate and from loginWithU8 alike.
     */
    private static String gameObject;
    /**
     * Keys read from the data object of the passport reply; created_ts also serves as the local
     * storage key under which the creation record is saved.
     */
    private static final String KEY_IS_NEW_USER = "is_new";
    private static final String KEY_UID_CREATE_TS = "created_ts";

    private static String getAccountTypeFromInt(int type) {
        // The index is the integer type sent from Unity, e.g. 4 gives "wechat" and 11 gives
        // "twitter"; indices 6 and 8 to 10 give the empty string.
        String[] accountTypes = {
              "express"
            , "email"
            , "facebook"
            , "vk"
            , "wechat"
            , "googleplus"
            , ""
            , "lorlabex"
            , ""
            , ""
            , ""
            , "twitter"
        };

        // A type below 0 or above 11 throws ArrayIndexOutOfBoundsException, and because callers
        // invoke this inside a posted Runnable, the throw happens on the UI thread.
        return accountTypes[type];
    }

    // 设置接收 Unity 消息的 GameObject 及当前 Activity
    public static void setGameObject(String obj) {
        // Captures the activity current at this moment; every later runOnUiThread uses it until
        // loginWithU8 replaces it.
        activity = ContextUtils.getCurrentActivity();
        gameObject = obj;
    }

    /**
     * Each callback maps to one fixed Unity method name; sessions and errors are sent as their
     * JSON strings, and logout sends an empty string.
     */
    static class AccountDelegate implements ObterexAccount.Delegate {

        @Override
        public void onOpenSession(boolean isLoggedIn) {
            // The payload is a fixed JSON literal with the single key is_logged_in.
            String jsonString = "{\"is_logged_in\":false}";
            if (isLoggedIn) {
                jsonString = "{\"is_logged_in\":true}";
            }
            UnityPlayer.UnitySendMessage(ObterexAccountWrapper.gameObject, "OnAccountOpenSession", jsonString);
        }

        @Override
        public void onLoginSuccess(ObterexSession session) {
            UnityPlayer.UnitySendMessage(ObterexAccountWrapper.gameObject, "OnAccountLoginSuccess", session.toJsonString());
        }

        @Override
        public void onLoginError(ObterexError error) {
            UnityPlayer.UnitySendMessage(ObterexAccountWrapper.gameObject, "OnAccountLoginError", error.toJsonString());
        }

        @Override
        public void onLogout() {
            UnityPlayer.UnitySendMessage(ObterexAccountWrapper.gameObject, "OnAccountLogout", "");
        }

        @Override
        public void onBindAccountSuccess(ObterexSession session) {
            UnityPlayer.UnitySendMessage(ObterexAccountWrapper.gameObject, "OnAccountBindAccountSuccess", session.toJsonString());
        }

        @Override
        public void onBindAccountError(ObterexError error) {
            UnityPlayer.UnitySendMessage(ObterexAccountWrapper.gameObject, "OnAccountBindAccountError", error.toJsonString());
        }

        @Override
        public void onUnbindAccountSuccess(ObterexSession session) {
            UnityPlayer.UnitySendMessage(ObterexAccountWrapper.gameObject, "OnAccountUnbindAccountSuccess", session.toJsonString());
        }

        @Override
        public void onUnbindAccountError(ObterexError error) {
            UnityPlayer.UnitySendMessage(ObterexAccountWrapper.gameObject, "OnAccountUnbindAccountError", error.toJsonString());
        }

        @Override
        public void onResetPasswordPending(String fpid) {
            // The pending reset is reported under the Success method name, and its payload is the
            // raw fpid rather than JSON.
            UnityPlayer.UnitySendMessage(ObterexAccountWrapper.gameObject, "OnAccountResetPasswordSuccess", fpid);
        }

        @Override
        public void onResetPasswordError(ObterexError error) {
            UnityPlayer.UnitySendMessage(ObterexAccountWrapper.gameObject, "OnAccountResetPasswordError", error.toJsonString());
        }

        @Override
        public void onCloseUserCenter() {
            // The session is read from the account singleton when the user center closes, since
            // this callback receives none.
            ObterexSession session = ObterexAccount.getInstance().getSession();
            UnityPlayer.UnitySendMessage(ObterexAccountWrapper.gameObject, "OnAccountCloseUserCenter", session.toJsonString());
        }

        @Override
        public void onSwitchAccountError(ObterexError error, ObterexSession session) {
            // Only the error goes to Unity; the session argument is not forwarded.
            UnityPlayer.UnitySendMessage(ObterexAccountWrapper.gameObject, "OnAccountSwitchAccountError", error.toJsonString());
        }

        @Override
        public void onGetCurrentUserSocialInfo(String status, String socialUser) {
            // A null social user sends the literal string "error"; status is forwarded in neither
            // case.
            if (socialUser == null) {
                UnityPlayer.UnitySendMessage(ObterexAccountWrapper.gameObject, "OnGetCurrentUserSocialInfo", "error");
            } else {
                UnityPlayer.UnitySendMessage(ObterexAccountWrapper.gameObject, "OnGetCurrentUserSocialInfo", socialUser);
            }
        }

        @Override
        public void onAccountManagerCallback(JSONObject json) {
            UnityPlayer.UnitySendMessage(ObterexAccountWrapper.gameObject, "OnAccountManagerCallback", json.toString());
        }
    }

    // =============================================================================================
    // Account
    // =============================================================================================

    // openSession: 打开会话
    public static void openSession()
    {
        // The delegate is replaced before the session opens, so the open-session event already
        // reaches Unity; in this class only openSession installs it.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                ObterexAccount.getInstance().setDelegate(new AccountDelegate());
                ObterexAccount.getInstance().openSession();
            }
        });
    }

    // isUserLoggedIn: 用户是否已登录
    public static boolean isUserLoggedIn()
    {
        // Runs on the calling thread and returns synchronously, unlike the methods that post to
        // the UI thread.
        return ObterexAccount.getInstance().isUserLoggedIn();
    }

    public static void getCurrentUserSocialInfo()
    {
        // Also runs on the calling thread; the result arrives later through
        // onGetCurrentUserSocialInfo.
        ObterexAccount.getInstance().getCurrentUserSocialInfo();
    }

    // login: 登录
    public static void login()
    {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                ObterexAccount.getInstance().login();
            }
        });
    }

    // login: 使用特定账号登录
    public static void login(final int type)
    {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // The integer goes through the table to a name and then through
                // ObterexAccountType.fromString to the type passed to login.
                ObterexAccountType accountType = ObterexAccountType.fromString(getAccountTypeFromInt(type));
                ObterexAccount.getInstance().login(accountType);
            }
        });
    }

    // login: 使用邮箱账号登录
    public static void loginWithEmail(final String email, final String password)
    {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // Credentials travel as a map with the keys email and password under the Email
                // account type.
                Map<String, String> data = new HashMap<>();
                data.put("email", email);
                data.put("password", password);
                ObterexAccount.getInstance().login(ObterexAccountType.Email, data);
            }
        });
    }

    // login: 创建或切换快速注册账号
    public static void createNewExpressAccount()
    {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                ObterexAccount.getInstance().createNewExpressAccount();
            }
        });
    }

    // register: 注册邮箱账号
    public static void registerWithEmail(final String email, final String password)
    {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                ObterexAccount.getInstance().register(email, password);
            }
        });
    }

    // resetPassword: 重置密码
    public static void resetPassword(final String email)
    {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                ObterexAccount.getInstance().resetPassword(email);
            }
        });
    }

    // logout: 登出
    public static void logout() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                ObterexAccount.getInstance().logout();
            }
        });
    }

    // bind: 绑定账号
    public static void bind()
    {
        activity.runOnUiThread(new Runnable() 
        {
            public void run() {
                ObterexAccount.getInstance().bind();
            }
        });
    }

    // bind: 绑定特定账号
    public static void bind(final int type)
    {
        // Passing the empty string makes the three-argument overload leave params as null.
        bind(type, "");
    }

    // bind: 绑定特定账号
    // paramsJson: json 格式的参数, 为空时不传参数
    public static void bind(final int type, final String paramsJson)
    {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                ObterexAccountType accountType = ObterexAccountType.fromString(getAccountTypeFromInt(type));
                HashMap<String, String> params = null;
                // Only a non-empty string is parsed; the JSON object's entries become the string
                // map handed to bind, and an empty string sends null instead.
                if (!TextUtils.isEmpty(paramsJson))
                {
                    JSONObject json = JsonUtil.buildJSONObject(paramsJson);
                    params = JsonUtil.toMap(json);
                }
                ObterexAccount.getInstance().bind(accountType, params);
            }
        });
    }

    // unbind: 解绑特定账号
    public static void unbind(final int type) {
        KGLog.i(LOG_TAG, "ObterexAccountWrapper: unbind type = " + type);
        activity.runOnUiThread(new Runnable() {
            public void run() {
                ObterexAccountType accountType = ObterexAccountType.fromString(getAccountTypeFromInt(type));
                ObterexAccount.getInstance().unbind(accountType);
            }
        });
    }
    // unbind: 解绑特定账号
    public static void unbind(final int type,final String platformIdOrEmail) {
        KGLog.i(LOG_TAG, "ObterexAccountWrapper: unbind type = " + type + " platformIdOrEmail = " + platformIdOrEmail);

        activity.runOnUiThread(new Runnable() {
            public void run() {
                ObterexAccountType accountType = ObterexAccountType.fromString(getAccountTypeFromInt(type));
                // The identifier goes unchanged to the two-argument unbind, after the same table
                // lookup as the one-argument form.
                ObterexAccount.getInstance().unbind(accountType, platformIdOrEmail);
            }
        });
    }

    // showUserCenter: 显示用户中心界面
    public static void showUserCenter()
    {
        activity.runOnUiThread(new Runnable() {
            public void run() {ObterexAccount.getInstance().showUserCenter();
            }
        });
    }
    
    // switchAccount: 切换账号
    public static void switchAccount(final int type) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                ObterexAccountType accountType = ObterexAccountType.fromString(getAccountTypeFromInt(type));
                ObterexAccount.getInstance().switchAccount(accountType);
            }
        });
    }

    // =======================
    // loginWithU8
    // =======================
    public static void loginWithU8(final String appId, final String userId, final String accessToken)
    {
        KGLog.i("ObterexAccountWrapper", "loginWithU8 u8AppId = " + appId + " u8UserId" + userId);
        // Unlike the other methods this refreshes activity itself, so it can post without
        // setGameObject; its results still go to gameObject.
        activity = ContextUtils.getCurrentActivity();
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // method and social_type select the SNS login; platform_id prefixes the user id
                // with "u8:", e.g. user 123 gives "u8:123".
                Map<String, String> params = new HashMap<>();
                // method
                params.put("method", "login_with_sns");

                // social_type
                params.put("social_type", "u8");

                // platform_id
                params.put("platform_id", String.format("u8:%s", userId));

                // access_token
                params.put("access_token", accessToken);

                // u8_app_id
                params.put("u8_app_id", appId);

                // Device, language and game fields are added before signing, so the signature
                // below covers them along with the U8 fields.
                buildBaseParameters(params);

                String endpoint = RuntimeConstantsUtils.getPassportClientEndpoint();
                KGLog.i(LOG_TAG, "ObterexAccountWrapper request url = " + endpoint);

                // A copy without access_token is what gets logged, keeping the token out of the
                // log while the map that is sent still carries it.
                Map<String, String> loggedParams = new HashMap<>(params);
                loggedParams.remove("access_token");
                KGLog.i(LOG_TAG, "ObterexAccountWrapper request params = " + loggedParams.toString());


                ObterexJsonRequest request = new ObterexJsonRequest(endpoint, params, new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response)
                    {

                        KGLog.i(LOG_TAG, "ObterexAccountWrapper request callback status = " + response.opt("status"));

                        try
                        {
                            // A status of 1 means success; any other value is read as an error
                            // code from the error field and mapped by ObterexError.fromCode.
                            if (response.getInt("status") == 1)
                            {
                                JSONObject data = response.getJSONObject("data");
                                // 打印登录事件
                                ObterexSdk.logUserLogin(data.getString("fpid"));

                                // 保存账号UID及创建时间
                                if (data.has(KEY_UID_CREATE_TS) && !"0".equals(data.getString(KEY_UID_CREATE_TS)))
                                {
                                    // The record is saved only when created_ts is present and not
                                    // "0"; it is parsed as a base-10 long, e.g. "123" saves
                                    // {"fpid":…,"created_ts":123} under the key created_ts.
                                    JSONObject uidCreateTimeJsonObject = new JSONObject();
                                    uidCreateTimeJsonObject.put("fpid", data.getString("fpid"));
                                    uidCreateTimeJsonObject.put("created_ts", Long.parseLong(data.getString(KEY_UID_CREATE_TS), 10));
                                    KGLog.i(LOG_TAG, "created_ts:" + uidCreateTimeJsonObject.toString());
                                    LocalStorageUtils.save(KEY_UID_CREATE_TS, uidCreateTimeJsonObject.toString());
                                }

                                // 判断是否为新用户
                                if (data.has(KEY_IS_NEW_USER) && data.getBoolean(KEY_IS_NEW_USER))
                                {
                                    // 新用户
                                    KGLog.i(LOG_TAG, "log new user");
                                    // A new user gets this event in addition to the login event
                                    // logged earlier for every success.
                                    ObterexSdk.logNewUser(data.getString("fpid")); // 打印首次登录事件
                                }

                                // Unity receives only fpid and session_key; if either is missing
                                // the inner catch sends FailedToParseAccountResponse instead of
                                // success.
                                JSONObject sessionJsonObj = new JSONObject();
                                try{
                                    sessionJsonObj.put("fpid", data.getString("fpid"));
                                    sessionJsonObj.put("session_key", data.getString("session_key"));

                                    KGLog.i(LOG_TAG, "login success fpid = " + sessionJsonObj.optString("fpid"));

                                    UnityPlayer.UnitySendMessage(ObterexAccountWrapper.gameObject, "OnAccountLoginSuccess", sessionJsonObj.toString());

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    ObterexError error = ObterexError.FailedToParseAccountResponse;
                                    UnityPlayer.UnitySendMessage(ObterexAccountWrapper.gameObject, "OnAccountLoginError", error.toJsonString());
                                }
                            } else {
                                ObterexError error = ObterexError.fromCode(response.getInt("error"));

                                KGLog.i(LOG_TAG, "login error = "  + error.toJsonString());

                                UnityPlayer.UnitySendMessage(ObterexAccountWrapper.gameObject, "OnAccountLoginError", error.toJsonString());
                            }
                        } catch (JSONException e) {
                            // Covers a reply missing status, data or fpid, or an error field that
                            // is not an int; all become FailedToParseAccountResponse.
                            e.printStackTrace();
                            ObterexError error = ObterexError.FailedToParseAccountResponse;
                            KGLog.i(LOG_TAG, "login error = "  + error.toJsonString());
                            UnityPlayer.UnitySendMessage(ObterexAccountWrapper.gameObject, "OnAccountLoginError", error.toJsonString());
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        error.printStackTrace();
                        KGLog.i(LOG_TAG, "ObterexAccountWrapper FailedToConnectToAccountServer = " + error.toString());
                        // Every transport or HTTP failure maps to the same
                        // FailedToConnectToAccountServer code, whatever the Volley error was.
                        ObterexError e = ObterexError.FailedToConnectToAccountServer;
                        KGLog.i(LOG_TAG, "login error = "  + e.toJsonString());
                        UnityPlayer.UnitySendMessage(ObterexAccountWrapper.gameObject, "OnAccountLoginError", e.toJsonString());
                    }
                });

                KGLog.i(LOG_TAG, "makeSignatureV3(parameters):" + makeSignatureV3(params));
                // The signature is computed over the final params map, which includes the base
                // parameters, so any field added after this point would not be covered.
                request.setAuth(makeSignatureV3(params));
                // 20 * 1000 ms gives a 20 second timeout, matching the WeChat requests.
                request.setTimeoutMillis(20 * 1000);
                NetworkUtils.add(request);


            }
        });
    }

    private static void buildBaseParameters(Map<String, String> parameters)
    {
        // Device ids are read through the current activity obtained here, not through the static
        // activity field.
        Activity activity = ContextUtils.getCurrentActivity();

        // language
        if (!parameters.containsKey("l")) {
            // A caller-supplied "l" is kept; otherwise the language comes from the default locale.
            parameters.put("l", DeviceUtils.getLanguage(Locale.getDefault()));
        }

        // imei
        String imei = DeviceUtils.getDeviceId(activity);
        // imei is added only when DeviceUtils returns one; otherwise the key is absent.
        if (imei != null) {
            parameters.put("imei", imei);
        }

        // android id
        // mac addr
        // origin guid
        String androidId = DeviceUtils.getAndroidId(activity);
        String macAddr = DeviceUtils.getMacAddress(activity);
        String originGuid;
        // origin_guid is md5 of androidId joined with the MAC address, or of androidId alone when
        // there is no MAC, e.g. "abc" and "m1" hash "abcm1"; without androidId neither key is
        // added.
        if (androidId != null) {
            if (macAddr != null) {
                originGuid = androidId + macAddr;
            }
            else {
                originGuid = androidId;
            }
            parameters.put("android_id", androidId);
            if (originGuid != null) {
                parameters.put("origin_guid", DeviceUtils.md5(originGuid));
            }
        }

        // game id
        parameters.put("game_id", ContextUtils.getGameId());

        // session_refreshable is sent only when the SDK flag is set; otherwise the key is absent.
        if (ObterexSdk.accountSessionRefreshable) {
            parameters.put("session_refreshable", "true");
        }
    }

    private static String makeSignatureV3(Map<String, String> parameters)
    {
        String gameKey = ContextUtils.getGameKey();
        StringBuilder sb = new StringBuilder();

        // Joins raw keys and values as key=value separated by &, in the map's iteration order,
        // e.g. entries a=1 then b=2 give "a=1&b=2".
        for (Map.Entry<String, String> param : parameters.entrySet()) {
            if (sb.length() > 0) {
                sb.append("&");
            }
            sb.append(param.getKey()).append("=").append(param.getValue());
        }
        try
        {
            // The joined string is signed with HMAC-SHA256 keyed by the game key and wrapped as
            // "FP <gameId>:<sig>", e.g. game 7 with signature s gives "FP 7:s".
            String sig = DeviceUtils.encryptHmacSha256((sb.toString()), gameKey);
            return String.format("%s%s:%s", "FP ", ContextUtils.getGameId(), sig);

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // Either crypto exception makes the method return null, and that null is what
            // loginWithU8 passes to setAuth.
            return null;
        } catch (InvalidKeyException e) {
            e.printStackTrace();
            return null;
        }
    }

    // show member center page
    public static void showAccountManagerView() {
        KGLog.i(LOG_TAG, "[ObterexAccountWrapper | showAccountManagerView] ==> show account manager view...");
        // Like the other UI calls, this needs activity set by setGameObject or loginWithU8 before
        // it runs.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                ObterexAccount.getInstance().showAccountManagerView();
            }
        });
    }
}
