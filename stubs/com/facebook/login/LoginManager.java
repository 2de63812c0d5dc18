/*
 * Stand-in for the Facebook SDK's LoginManager (Facebook sign-in is a service not rebuilt here): logIn asks
 * the player, in a small dialog, to continue as the Facebook user signed in on this device (deviceUserId),
 * and answers the registered callback with a new access token, or a cancel.
 */
package com.facebook.login;

import android.app.Activity;
import android.app.AlertDialog;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;

import java.util.Collection;
import java.util.UUID;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();
    /** The Facebook user signed in on this device. */
    public static String deviceUserId = "100001";
    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logIn(Activity activity, Collection<String> permissions) {
        new AlertDialog.Builder(activity)
                .setTitle("Facebook")
                .setMessage("Continue as Facebook user " + deviceUserId + "? The game asks for " + permissions + ".")
                .setPositiveButton("Continue", (dialog, which) -> {
                    AccessToken token = new AccessToken(UUID.randomUUID().toString(), deviceUserId);
                    AccessToken.setCurrentAccessToken(token);
                    callback.onSuccess(new LoginResult(token));
                })
                .setNegativeButton("Cancel", (dialog, which) -> callback.onCancel())
                .setCancelable(false)
                .show();
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
