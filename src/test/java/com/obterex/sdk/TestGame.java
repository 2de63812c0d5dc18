package com.obterex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obterex.sdk.bi.ObterexBi;
import com.obterex.sdk.internal.JobQueue;
import com.obterex.sdk.rum.NetworkChangeReceiver;
import com.obterex.sdk.rum.ObterexRum;
import com.obterex.stub.LogCollectorHandler;
import com.obterex.stub.StubServer;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;

/** The game's part for the tests: the SDK installed with the stand-in server's config, and the main looper run until a condition holds. */
public final class TestGame {

    /** The SDK and its BI and RUM modules keep state in statics, which outlive a test: forget it. */
    public static void reset() throws Exception {
        set(ObterexSdk.class, null, "sdkInstalled", false);
        set(ObterexSdk.class, null, "gamePackageChannel", null);
        ((JobQueue) get(ObterexSdk.class, null, "jobQueue")).clear();
        ((Map<?, ?>) get(ObterexSdk.class, null, "pendingModules")).clear();
        ObterexSdk.enabledModules.clear();
        ObterexSdk.biAppTag = ObterexSdk.biAppKey = ObterexSdk.biLogServerUrl = null;
        ObterexSdk.defaultConfigString = null;
        ObterexSdk.configServerEndpoint = null;
        ObterexSdk.deepLinkURLListener = null;
        ObterexBi.getInstance().moduleInitialized = false;
        ObterexRum.getInstance().moduleInitialized = false;
        set(ObterexRum.class, ObterexRum.getInstance(), "isRUMInit", false);
        set(NetworkChangeReceiver.class, null, "receiver", null);
    }

    /** A new game Activity, started and shown. */
    public static Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** A new game Activity with the SDK installed from the served config. */
    public static Activity install() throws Exception {
        reset();
        return install(activity());
    }

    public static Activity install(Activity activity) {
        List<String> results = new ArrayList<>();
        ObterexSdk.setSDKConfigServerEndpoint(StubServer.get().host());
        ObterexSdk.install(activity, "10001", StubServer.GAMES.get("10001"), installListener(results));
        await(() -> !results.isEmpty());
        assertEquals(List.of("success"), results);
        return activity;
    }

    /** A listener that adds each answer of the install to the results: "success" or "error " and the error. */
    public static ObterexSdk.OnInstallSdkListener installListener(List<String> results) {
        return new ObterexSdk.OnInstallSdkListener() {
            @Override
            public void onSuccess() {
                results.add("success");
            }

            @Override
            public void onError(ObterexError error) {
                results.add("error " + error);
            }
        };
    }

    /** Runs the main looper until the condition holds (the requests run on their own threads); fails after 15 s. */
    public static void await(BooleanSupplier condition) {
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
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The views under root, itself first, of the type. */
    public static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        return found;
    }

    /** The views under root, itself first, that show the text or have it as their id's name. */
    public static List<View> views(View root, String text) {
        List<View> found = views(root, View.class);
        found.removeIf(view -> !(view instanceof TextView && text.contentEquals(((TextView) view).getText())) && !text.equals(idName(view)));
        return found;
    }

    private static String idName(View view) {
        try {
            return view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : null;
        } catch (RuntimeException generatedId) {
            return null;
        }
    }

    public static String messages() {
        StringBuilder sb = new StringBuilder();
        for (String[] m : UnityPlayer.messages) {
            sb.append(m[1]).append(' ').append(m[2]).append("; ");
        }
        return sb.toString();
    }

    /** The lines the collector keeps under a tag whose "event" is the given name (and whose user is the given one). */
    public static List<JSONObject> events(String tag, String event, String... user) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (String line : LogCollectorHandler.lines(tag)) {
            JSONObject json = new JSONObject(line);
            if (event.equals(json.optString("event")) && (user.length == 0 || user[0].equals(json.optString("user_id")))) {
                found.add(json);
            }
        }
        return found;
    }

    /** Waits until the collector holds a line of this event under the tag, and gives the last one. */
    public static JSONObject awaitEvent(String tag, String event, String... user) throws Exception {
        await(() -> {
            try {
                return !events(tag, event, user).isEmpty();
            } catch (Exception e) {
                return false;
            }
        });
        List<JSONObject> found = events(tag, event, user);
        if (found.isEmpty()) {
            throw new AssertionError("no " + event + " under " + tag);
        }
        return found.get(found.size() - 1);
    }

    private static Object get(Class<?> cls, Object target, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    private static void set(Class<?> cls, Object target, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
