/*
 * Builds the page URLs for LorlaBex login, auth and verification and opens each in ObteRexWebView
 * under the names "login", "auth" and "verify". Every URL uses the server override read at
 * construction when it is set, otherwise the built-in address. Each query starts with the optional
 * lang pair from getLang. A single LorlaBexAccountCallback, created in the constructor, maps a
 * result code to a success JSON or an error on loginCallback. The three pages differ only in which
 * extra fields that JSON carries.
 */
package com.obterex.sdk.account;

import android.net.Uri;
import android.text.TextUtils;

import com.obterex.sdk.ObterexCallback;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.account.Activity.ObteRexWebView;
import com.obterex.sdk.social.SocialUser;
import com.obterex.sdk.utils.ContextUtils;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;

import org.json.JSONObject;

/**
 * Opens web pages for LorlaBex login, auth and verify. Results come back through
 * lorlaBexAccountCallback and go to loginCallback. Each request overwrites loginCallback, so
 * only the latest caller receives a result.
 */
public class ObterexLorlaBexHelper {
    
    private static final String LOG_TAG = ObterexLorlaBexHelper.class.getSimpleName();

    /**
     * Used whenever ObterexSdk.kgAccountServerUrl was null at construction.
     */
    private static final String KG_Account_Server_URL = "https://account-release.game-vendor.example";

    public interface LorlaBexAccountCallback {
        void loginCallback(int code, String fpid, String uid, String session_key, String display_name, String show_level);
        void authCallback(int code, String uid, String session_key, String display_name, String show_level);
        void verifyCallback(int code, String uid, String session_key, String display_name, String show_level, String guid);
    }

    /**
     * Shared by the three request methods and the callback below. While it is null, every result
     * is silently dropped.
     */
    public ObterexCallback     loginCallback         = null;
    public LorlaBexAccountCallback lorlaBexAccountCallback = null;
    private String  kgAccountServerUrl       = null;
    /**
     * Holds only the host part of the server in use, with no scheme or path, and is set once in
     * the constructor.
     */
    public String  kgAccountServerUrlHost = null;

    private static ObterexLorlaBexHelper _instance;

    /**
     * Lazy singleton. The first call also fixes which server every later URL uses.
     */
    public static ObterexLorlaBexHelper getInstance() {
        if (_instance == null) {
            _instance = new ObterexLorlaBexHelper();
        }
        return _instance;
    }

    /**
     * ObterexSdk.kgAccountServerUrl is read once, at first getInstance; later changes are not
     * seen. The host comes from that override, or from the default URL when it is null.
     */
    private ObterexLorlaBexHelper() {
        kgAccountServerUrl = ObterexSdk.kgAccountServerUrl;
        KGLog.i(LOG_TAG,"[ObterexLorlaBexHelper] kgAccountServerUrl = " + kgAccountServerUrl);
        Uri uri = (kgAccountServerUrl != null) ? Uri.parse(kgAccountServerUrl) : Uri.parse(KG_Account_Server_URL);
        kgAccountServerUrlHost = uri.getHost();
        KGLog.i(LOG_TAG,"[ObterexLorlaBexHelper] kgAccountServerUrlHost = " + kgAccountServerUrlHost);
        // Codes: 0 is success, -1 means the user cancelled, anything else is
        // LorlaBexLoginFailed. An exception while building the JSON is only printed, so the
        // caller then gets no callback.
        lorlaBexAccountCallback = new LorlaBexAccountCallback() {

            @Override
            public void authCallback(int code, String uid, String session_key, String display_name, String show_level) {
                KGLog.i(LOG_TAG,"[ObterexLorlaBexHelper] authCallback: uid = " + uid );
                try {
                    if (code == 0) {
                        SocialUser socialUser = new SocialUser(uid, null, display_name, null, null, session_key);

                        if (loginCallback != null) {
                            // Auth success adds only "level" to the social user's JSON; this
                            // result carries no fpid.
                            JSONObject json = socialUser.toJson().put("level", show_level);
                            loginCallback.onSuccess(json);
                        }
                    } else if (code == -1) {
                        if (loginCallback != null) {
                            loginCallback.onError(ObterexError.UserCanceledAction);
                        }
                    } else {
                        if (loginCallback != null) {
                            loginCallback.onError(ObterexError.LorlaBexLoginFailed);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void loginCallback(int code, String fpid, String uid, String session_key, String display_name, String show_level) {
                KGLog.i(LOG_TAG,"[ObterexLorlaBexHelper] loginCallback: uid = " + uid );
                try {
                    if(code == 0) {
                        SocialUser socialUser = new SocialUser(uid, null, display_name, null, null, session_key);
                        
                        if(loginCallback != null){
                            // Login is the only result that carries "fpid", alongside "level".
                            JSONObject json = socialUser.toJson().put("fpid", fpid);
                            json.put("level", show_level);
                            loginCallback.onSuccess(json);
                        }
                        
                    }
                    else if(code == -1) {
                        if (loginCallback != null) {
                            loginCallback.onError(ObterexError.UserCanceledAction);
                        }
                    }
                    else {
                        if (loginCallback != null) {
                            loginCallback.onError(ObterexError.LorlaBexLoginFailed);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void verifyCallback(int code, String uid, String session_key, String display_name, String show_level, String guid) {
                KGLog.i(LOG_TAG,"[ObterexLorlaBexHelper] verifyCallback: uid = " + uid);
                try {
                    if (code == 0) {
                        // Here show_level is passed to the SocialUser constructor instead of being
                        // added as a "level" key, and nothing else is added to the JSON.
                        SocialUser socialUser = new SocialUser(uid, null, display_name, null, show_level, session_key);

                        if (loginCallback != null) {
                            JSONObject json = socialUser.toJson();
                            loginCallback.onSuccess(json);
                        }

                    } else if (code == -1) {
                        if (loginCallback != null) {
                            loginCallback.onError(ObterexError.UserCanceledAction);
                        }
                    } else {
                        if (loginCallback != null) {
                            loginCallback.onError(ObterexError.LorlaBexLoginFailed);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        
    }

    public void login(final ObterexCallback obterexCallback){
        KGLog.i(LOG_TAG,"[ObterexKGHelper] login");
        // Stored before the window opens, so a result from an earlier request that is still
        // pending goes to this caller.
        loginCallback = obterexCallback;
        String gameId = ContextUtils.getGameId();
        // The default URL is always built and is then replaced when an override exists. With lang
        // "en" and game id 9 the query reads "?lang=en&type=login&sdk=1.0&gid=9"; without a
        // language it starts at "type=login".
        String loginUrl = KG_Account_Server_URL + "/login_client?" + getLang() + "type=login&sdk=1.0&gid=" + gameId;
        if (kgAccountServerUrl != null) {
             loginUrl = kgAccountServerUrl + "/login_client?" + getLang() +"type=login&sdk=1.0&gid=" + gameId;
        }
        ObteRexWebView.showWindow("login", loginUrl);
    }

    public void auth(String loginType, final ObterexCallback obterexCallback) {
        KGLog.i(LOG_TAG,"[ObterexKGHelper] auth");
        loginCallback = obterexCallback;
        String gameId = ContextUtils.getGameId();
        // The current user's uid is sent as fpid, so a current user must exist before auth or
        // verify is called.
        String fpid = ContextUtils.getCurrentUser().getUid();
        String loginUrl;
        // Only the exact VERIFICATION_CODE_LOGIN value picks the rolebind page. Any other type,
        // null included, uses the login page with type=auth.
        if ("VERIFICATION_CODE_LOGIN".equals(loginType)) {
            loginUrl = KG_Account_Server_URL + "/client/rolebind?" + getLang() + "type=auth&sdk=1.0&gid=" + gameId+ "&fpid=" + fpid;
            if (kgAccountServerUrl != null)
                loginUrl = kgAccountServerUrl + "/client/rolebind?" + getLang() + "type=auth&sdk=1.0&gid=" + gameId + "&fpid=" + fpid;

        } else {
            loginUrl = KG_Account_Server_URL + "/login_client?" + getLang() + "type=auth&sdk=1.0&gid=" + gameId+ "&fpid=" + fpid;
            if (kgAccountServerUrl != null)
                loginUrl = kgAccountServerUrl + "/login_client?" + getLang() + "type=auth&sdk=1.0&gid=" + gameId + "&fpid=" + fpid;

        }
        ObteRexWebView.showWindow("auth", loginUrl);
    }

    public void verify(String uid, final ObterexCallback obterexCallback){
        KGLog.i(LOG_TAG,"[ObterexKGHelper] verify");
        loginCallback = obterexCallback;
        String gameId = ContextUtils.getGameId();
        String fpid = ContextUtils.getCurrentUser().getUid();
        // Unlike login and auth, the verify query has no type parameter and adds the account uid
        // being checked.
        String loginUrl = KG_Account_Server_URL + "/client/verify?" + getLang() + "sdk=1.0&gid=" + gameId + "&fpid=" + fpid + "&uid=" + uid;
        if (kgAccountServerUrl != null){
            loginUrl = kgAccountServerUrl + "/client/verify?" + getLang() + "sdk=1.0&gid=" + gameId + "&fpid=" + fpid + "&uid=" + uid;
        }
        ObteRexWebView.showWindow("verify", loginUrl);
    }

    /**
     * Returns the pair with its trailing ampersand so callers can put it in front of the rest of
     * the query. An empty or missing language gives an empty string.
     */
    private String getLang() {
        String lang = (String) KGTools.getProperties("lang");
        if (TextUtils.isEmpty(lang)) {
            return "";
        }
        return "lang=" + lang + "&";
    }

    /**
     * Matches the "kg" code that ObterexAccountType uses for LorlaBex.
     */
    public String getPlatformName() {
        return "kg";
    }
}
