package com.obterex.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.obterex.sdk.bi.ObterexBi;
import com.obterex.sdk.rum.NetworkChangeReceiver;
import com.obterex.sdk.rum.ObterexRum;
import com.obterex.stub.LogCollectorHandler;
import com.obterex.stub.StubServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;

/** The game's part for the BI, RUM and Unity tests: the SDK installed afresh with the stand-in server's config. */
public final class TestGame {

    /** The SDK and its BI and RUM modules keep state in statics, which outlive a test: forget it. */
    public static void reset() throws Exception {
        set(ObterexSdk.class, null, "sdkInstalled", false);
        ((Map<?, ?>) get(ObterexSdk.class, null, "pendingModules")).clear();
        ObterexSdk.enabledModules.clear();
        ObterexSdk.biAppTag = ObterexSdk.biAppKey = ObterexSdk.biLogServerUrl = null;
        ObterexSdk.defaultConfigString = null;
        ObterexBi.getInstance().moduleInitialized = false;
        ObterexRum.getInstance().moduleInitialized = false;
        set(ObterexRum.class, ObterexRum.getInstance(), "isRUMInit", false);
        set(NetworkChangeReceiver.class, null, "receiver", null);
    }

    /** A new game Activity with the SDK installed from the served config. */
    public static Activity install() throws Exception {
        reset();
        return install(Robolectric.buildActivity(Activity.class).setup().get());
    }

    public static Activity install(Activity activity) throws Exception {
        List<String> results = new ArrayList<>();
        ObterexSdk.setSDKConfigServerEndpoint(StubServer.get().host());
        ObterexSdk.install(activity, "10001", StubServer.GAMES.get("10001"), new ObterexSdk.OnInstallSdkListener() {
            @Override
            public void onSuccess() {
                results.add("success");
            }

            @Override
            public void onError(ObterexError error) {
                results.add("error " + error);
            }
        });
        await(() -> !results.isEmpty());
        assertEquals(List.of("success"), results);
        return activity;
    }

    /** Runs the main looper until the condition holds (or 10 s pass). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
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
