package com.obterex.sdk.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.provider.Settings;

import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.TestGame;
import com.obterex.sdk.unity3d.ObterexAccountWrapper;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.stub.StubServer;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.UUID;

/** The game started as a game starts the SDK (as the example does), with the account module joined to Unity. */
public final class AccountTestSupport {
    public static final String GAME_OBJECT = "ObterexAccount";

    private AccountTestSupport() {
    }

    /** Starts the game (install against the stand-in server), opens the session, leaves no one logged in. */
    public static void startGame() {
        Activity activity = TestGame.activity();
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        UnityPlayer.currentActivity = activity;
        ObterexSdk.setSDKPassportServerEndpoint(StubServer.get().host());
        ObterexSdk.setGamePackageChannel("googleplay");
        TestGame.install(activity);
        ObterexSdk.onResume(activity);
        ObterexAccountWrapper.setGameObject(GAME_OBJECT);
        if (!ObterexSession.getInstance().isOpened()) {
            ObterexAccountWrapper.openSession();
            await("OnAccountOpenSession");
        }
        if (ObterexAccount.getInstance().isUserLoggedIn()) {
            ObterexAccountWrapper.logout();
            await("OnAccountLogout");
        }
        UnityPlayer.messages.clear();
    }

    public static String newEmail() {
        return "p" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
    }

    /** Registers a new email with that password (which logs it in); gives the email. */
    public static String registerNewEmail(String password) {
        String email = newEmail();
        ObterexAccountWrapper.registerWithEmail(email, password);
        await("OnAccountLoginSuccess");
        return email;
    }

    /** The Facebook sign-in stand-in asks the player: that button of its dialog is tapped. */
    public static void facebookAnswers(int button) {
        TestGame.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
    }

    /** A restart: the session comes back from storage, closed, as the session class's static initializer reads it. */
    public static void restoreSession() throws Exception {
        ObterexSession stored = (ObterexSession) LocalStorageUtils.readObject("session");
        stored.state = ObterexSession.State.Closed;
        Field instance = ObterexSession.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, stored);
    }

    /** The first message Unity got under that name since the last call; it is taken off the list. */
    public static String await(String method) {
        String[][] found = new String[1][];
        TestGame.await(() -> {
            for (String[] m : UnityPlayer.messages) {
                if (m[1].equals(method)) {
                    found[0] = m;
                    return true;
                }
            }
            return false;
        });
        UnityPlayer.messages.remove(found[0]);
        return found[0][2];
    }

    public static JSONObject awaitJson(String method) {
        try {
            return new JSONObject(await(method));
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }
}
