/*
 * Adapts the Facebook login SDK to the Social module. initialize registers one callback with
 * LoginManager, and login stores the caller's callback and starts a login from the current
 * activity. The registered callback turns a success into SocialUser JSON, a cancel into
 * UserCanceledAction and an error into LoginFailed. Each outcome goes to the callback that was
 * stored most recently.
 */
package com.obterex.sdk.social.facebook;

import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.obterex.sdk.ObterexCallback;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.social.BaseSocialHelper;
import com.obterex.sdk.social.SocialUser;
import com.obterex.sdk.utils.ContextUtils;
import com.lorlabex.tools.KGLog;

import org.json.JSONObject;

import java.util.Arrays;

/**
 * The Social module's Facebook helper ("facebook"): Facebook login and logout.
 */
public class ObterexFacebookHelper extends BaseSocialHelper {
    private static final String LOG_TAG = ObterexFacebookHelper.class.getSimpleName();
    private static final ObterexFacebookHelper instance = new ObterexFacebookHelper();
    private ObterexCallback loginCallback;

    public static ObterexFacebookHelper getInstance() {
        return instance;
    }

    @Override
    public void initialize(JSONObject config) {
        // Later calls return early, so the Facebook callback is registered only once.
        if (isHelperInitialized()) {
            return;
        }
        LoginManager.getInstance().registerCallback(new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                AccessToken token = result.getAccessToken();
                // Only the Facebook user id and the access token are filled in. Avatar, name,
                // gender and extra stay null, so they are absent from the JSON.
                loginCallback.onSuccess(new SocialUser(token.getUserId(), null, null, null, null, token.getToken()).toJson());
            }

            @Override
            public void onCancel() {
                loginCallback.onError(ObterexError.UserCanceledAction);
            }

            @Override
            public void onError(FacebookException error) {
                KGLog.e(LOG_TAG, "Facebook login error", error);
                loginCallback.onError(ObterexError.LoginFailed);
            }
        });
        ObterexSdk.isSupportFacebookService = true;
        this.helperConfig = config;
        this.helperInitialized = true;
    }

    @Override
    public void login(ObterexCallback callback) {
        // Stored before logIn, because the registered callback reads this field when the result
        // arrives. A newer login replaces it.
        this.loginCallback = callback;
        LoginManager.getInstance().logIn(ContextUtils.getCurrentActivity(), Arrays.asList("public_profile", "email"));
    }

    /** Logs the user out of Facebook on this device. */
    @Override
    public void logout() {
        LoginManager.getInstance().logOut();
    }

    @Override
    public boolean isUserLoggedIn() {
        return AccessToken.getCurrentAccessToken() != null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        KGLog.i(LOG_TAG, "ObterexFacebookHelper onActivityResult = " + requestCode + " " + resultCode);
    }

    @Override
    public String getPlatformName() {
        return "fb";
    }
}
