package com.obterex.sdk.account;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import android.app.Activity;

import com.obterex.sdk.ObterexError;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.unity3d.ObterexAccountWrapper;
import com.obterex.stub.StubServer;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.util.UUID;

/** The game started as a game starts the SDK (as the example does), with the account module joined to Unity. */
public final class AccountTestSupport {
    public static final String GAME_OBJECT = "ObterexAccount";

    private AccountTestSupport() {
    }

    /** Starts the game (install against the stand-in server), opens the session, leaves no one logged in. */
    public static void startGame() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        UnityPlayer.currentActivity = activity;
        String server = StubServer.get().host();
        ObterexSdk.setSDKConfigServerEndpoint(server);
        ObterexSdk.setSDKPassportServerEndpoint(server);
        ObterexSdk.install(activity, "10001", StubServer.GAMES.get("10001"), new ObterexSdk.OnInstallSdkListener() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(ObterexError error) {
                throw new AssertionError("install failed: " + error);
            }
        });
        runUntil(ObterexSdk::isSdkInstalled);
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

    /** Runs the main looper until the condition holds (the requests run on their own threads). */
    public static void runUntil(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out; Unity heard " + messages());
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The first message Unity got under that name since the last call; it is taken off the list. */
    public static String await(String method) {
        String[][] found = new String[1][];
        runUntil(() -> {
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

    public static String messages() {
        StringBuilder sb = new StringBuilder();
        for (String[] m : UnityPlayer.messages) {
            sb.append(m[1]).append(' ').append(m[2]).append("; ");
        }
        return sb.toString();
    }
}
