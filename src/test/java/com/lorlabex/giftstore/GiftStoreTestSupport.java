/*
 * Gives the store tests a new user for each test, a config that points the store at StubServer,
 * and helpers that send game messages to KGGiftStore, record what the store sends back and drive
 * Robolectric's main looper. setUp runs before each test. init sets the config and clears the
 * shared heard list, so it must run before a test reads replies. Most helpers call idle or settle,
 * so work posted to the main thread runs before the test checks its results.
 */
package com.lorlabex.giftstore;

import static com.obterex.sdk.TestGame.await;
import static com.obterex.sdk.TestGame.views;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.lorlabex.giftstore.views.KGGiftStoreView;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.KGWindowManager;
import com.obterex.sdk.TestGame;
import com.obterex.stub.GiftStoreHandler;
import com.obterex.stub.StubServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The game's part for the store tests: a new user, the store's messages to the game, the app store's prices. */
abstract class GiftStoreTestSupport {
    /** Each product of the stand-in catalogue with the price the app store gives it. */
    static final String[][] PRICES = {{"com.example.pack.hot1", "$4.99"}, {"com.example.pack.coin", "$0.99"},
            {"com.example.pack.single1", "$1.01"}, {"com.example.pack.more1", "$1.03"}, {"com.example.pack.morea", "$1.04"},
            {"com.example.pack.optional", "$1.06"}, {"com.example.pack.first", "$1.07"}, {"com.example.pack.daily", "$1.08"}};
    /**
     * The test game's activity, fetched again before each test.
     */
    Activity activity;
    /**
     * Made from System.nanoTime, so each test acts as a user the server has not seen. recommend
     * and paid take this uid.
     */
    String uid;
    /**
     * Every message the store passes to the game's callback, in the order it arrives; heard(type)
     * searches it.
     */
    final List<JSONObject> heard = new ArrayList<>();

    @Before
    public void setUp() {
        activity = TestGame.activity();
        KGTools.init(activity);
        uid = "u" + System.nanoTime();
    }

    @After
    public void tearDown() {
        // Removes every store window so none is left for the next test; idle then runs the work
        // this posts.
        KGWindowManager.cleanAllNativeWindow();
        idle();
    }

    JSONObject config() throws Exception {
        // A new object on each call, so a test can change its copy, as with put("baseUrl", null),
        // and affect nothing else.
        return new JSONObject().put("baseUrl", StubServer.get().url("") + "/").put("userInfo", new JSONObject().put("uid", uid));
    }

    void init() throws Exception {
        // Clearing first means heard("init") can only match the reply to this init.
        heard.clear();
        KGGiftStore.get().initWithConfig(config().toString(), heard::add);
        await(() -> heard("init") != null);
    }

    static JSONObject message(String method, Object parameters) throws Exception {
        return new JSONObject().put("method", method).put("parameters", parameters);
    }

    static void send(String method, Object parameters) throws Exception {
        KGGiftStore.get().sendMessageToSdk(message(method, parameters));
        idle();
    }

    static void prices() throws Exception {
        JSONArray list = new JSONArray();
        for (String[] price : PRICES) {
            // priceNum drops the first character, the currency sign: "$4.99" gives "4.99".
            list.put(new JSONObject().put("productId", price[0]).put("price", price[1]).put("priceNum", price[1].substring(1)).put("currency", "USD"));
        }
        send("setAppStoreIapList", new JSONObject().put("iapList", list));
    }

    KGGiftStoreView openStore() throws Exception {
        send("mall", new JSONObject().put("userInfo", new JSONObject().put("uid", uid)).put("bi_track_key", "bi-1"));
        // The "mall" message opens the store window; the test fails here if no window opened.
        KGGiftStoreView store = KGWindowManager.getNativeWindow(KGGiftStoreView.class);
        assertNotNull(store);
        await(() -> !KGGiftStore.get().isLoading);
        // Moves past the 400 ms click guard, so the caller's first tap is not dropped.
        settle();
        return store;
    }

    /** The game's payment server reports the purchase paid (the stand-in offers this to the tests alone). */
    static boolean paid(String uid, String iapId) {
        // Calls GiftStoreHandler's static "paid" by name through reflection, passing uid and iapId
        // as String parameters.
        return ReflectionHelpers.callStaticMethod(GiftStoreHandler.class, "paid", ClassParameter.from(String.class, uid), ClassParameter.from(String.class, iapId));
    }

    JSONObject heard(String type) {
        for (JSONObject json : heard) {
            JSONObject data = json.optJSONObject("data");
            // Returns the data of the first match, so the earliest message of a type wins; null if
            // none matches.
            if (data != null && type.equals(data.optString("type"))) return data;
        }
        return null;
    }

    static void idle() {
        // Runs the tasks already due on the main looper without moving the clock, so delayed tasks
        // still wait.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The store takes no click within 400 ms of the last one. */
    static void settle() {
        // Moves the looper's clock on a full second, past the 400 ms guard, and runs what comes
        // due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Taps the text's nearest view that takes taps, as a finger on it would. */
    static void tap(View root, String text) {
        List<View> found = views(root, text);
        // The text is the failure message, so a failed assert names the missing text.
        assertFalse(text, found.isEmpty());
        View view = found.get(0);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        idle();
    }
}
