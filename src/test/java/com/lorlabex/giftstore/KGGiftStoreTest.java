/*
 * Drives the store end to end as a game would: init and what it sends back, the game-state
 * messages, the store window and its tabs, popups, payment through pay, cancel and the paid push,
 * trigger offers, and a refused config. Tests read results in three ways: messages recorded in
 * heard, windows found through KGWindowManager, and the parsed config from getConfig(). Results
 * decided on the server, such as a paid purchase, a visited tab or a claimed reward, reach the
 * config only after a new request, so tests await isLoading turning false or a condition that the
 * new data meets.
 */
package com.lorlabex.giftstore;

import static com.obterex.sdk.TestGame.await;
import static com.obterex.sdk.TestGame.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorlabex.giftstore.data.ActivityTabInfo;
import com.lorlabex.giftstore.data.GiftPkgChainInfo;
import com.lorlabex.giftstore.data.GiftPkgInfo;
import com.lorlabex.giftstore.data.PayParams;
import com.lorlabex.giftstore.data.TabInfo;
import com.lorlabex.giftstore.impl.adapter.BigGiftPkgHolder;
import com.lorlabex.giftstore.impl.views.PopTriggerActivityView;
import com.lorlabex.giftstore.impl.views.PropDetailsView;
import com.lorlabex.giftstore.views.KGGiftStoreView;
import com.lorlabex.giftstore.views.KGPopView;
import com.lorlabex.giftstore.views.KGTriggerView;
import com.lorlabex.tools.KGWindowManager;
import com.lorlabex.tools.SPUtil;
import com.lorlabex.tools.widget.KGMaskView;
import com.obterex.sdk.TestGame;
import com.obterex.sdk.bi.ObterexBi;
import com.obterex.stub.GiftStoreHandler;
import com.obterex.stub.LogCollectorHandler;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The store's jobs as a game drives them through KGGiftStore.get(), with the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1136dp-h640dp-land-mdpi")
public class KGGiftStoreTest extends GiftStoreTestSupport {
    /**
     * The app-store product of package p_hot_1 (see gameStateSetsGoldAndPrices), priced $4.99 in
     * PRICES.
     */
    private static final String HOT1 = "com.example.pack.hot1";

    /**
     * Walks every tab, chain and package and returns the first package with this id, or null if
     * none has it.
     */
    private static GiftPkgInfo pkg(String packageId) {
        for (TabInfo tab : KGGiftStore.get().getConfig().tabInfos())
            for (GiftPkgChainInfo chain : tab.giftPkgChainInfos)
                for (GiftPkgInfo pkg : chain.giftPkgInfos) if (pkg.packageId.equals(packageId)) return pkg;
        return null;
    }

    @Test
    public void initTellsTheGameIconTriggersAndTips() throws Exception {
        init();
        JSONObject icon = heard("init").getJSONObject("icon_info");
        assertEquals(101, icon.getInt("window_id"));
        // The init reply lists one extra entrance icon besides the main one.
        assertEquals(1, heard("init").getJSONArray("additional_entrance_icon_infos").length());
        await(() -> heard("trigger_entrance_info") != null);
        assertEquals("level_up", heard("trigger_entrance_info").getJSONArray("trigger_icon_infos").getJSONObject(0).getString("event_id"));
        // The resource package is fetched and unpacked; tips wait for the game's "ready".
        await(() -> GiftStoreHandler.RESOURCE_VERSION.equals(SPUtil.getStr(activity, KGGiftStore.KEY_RESOURCE_VERSION)));
        // The resource files are unpacked under kg_gift_resource in the app's files directory.
        assertTrue(new File(activity.getFilesDir(), "kg_gift_resource/window_bg.png").isFile());
        // No tips yet: the game has not sent "ready".
        assertNull(heard("tips"));
        send("ready", new JSONObject());
        await(() -> heard("tips") != null);
        assertEquals("Kingdom pack: 50% off!", heard("tips").getString("tips"));
        // The popup message comes after "ready" as well.
        assertNotNull(heard("popup"));
        // the game opens the offer of a trigger it was told of
        send("showGiftStoreWindowExt", new JSONObject().put("type", "trigger").put("event_id", "level_up"));
        // The trigger named in trigger_entrance_info opens as a PopTriggerActivityView.
        assertTrue(KGWindowManager.getNativeWindow(KGTriggerView.class) instanceof PopTriggerActivityView);
    }

    @Test
    public void reInitCancelsTheTipsTheOldConfigRepeats() throws Exception {
        init();
        send("ready", new JSONObject());
        await(() -> heard("tips") != null);
        // The second init clears heard, so any tips seen later must come from the old config's
        // timer.
        init();
        // The old tips would come again after 5 s shown + 60 s gap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(70));
        // Seventy seconds covers one repeat of the old tips, and none arrived.
        assertNull(heard("tips"));
    }

    @Test
    public void gameStateSetsGoldAndPrices() throws Exception {
        init();
        send("setGoldCount", new JSONObject().put("goldCount", "12345"));
        // Gold is kept as the string sent, not parsed.
        assertEquals("12345", KGGiftStore.get().getConfig().gold());
        send("setDefaultIapList", new JSONObject().put("iapList", new JSONArray().put(new JSONObject().put("productId", HOT1).put("price", "$5.99").put("priceNum", "5.99"))));
        // With no app-store list yet, the default list's price is used.
        assertEquals("$5.99", pkg("p_hot_1").price());
        prices();
        send("setDefaultIapList", new JSONObject().put("iapList", new JSONArray().put(new JSONObject().put("productId", HOT1).put("price", "$9.99").put("priceNum", "9.99"))));
        // The app store's price stays; 50% off gives the original price.
        assertEquals("$4.99", pkg("p_hot_1").price());
        // At 50% off, the $4.99 app-store price doubles to an original price of $9.98.
        assertEquals("$9.98", pkg("p_hot_1").originalPrice());
        // A user update adds to the user the store was set up with.
        send("updateUserInfo", new JSONObject().put("userInfo", new JSONObject().put("cityLevel", "5")));
        assertEquals("5", KGGiftStore.get().getConfig().cityLevel);
        assertEquals(uid, new JSONObject(KGGiftStore.get().getConfig().userInfo).getString("uid"));
        // The update asks the server again: its answer must not reach the next test's store.
        await(() -> !KGGiftStore.get().isLoading);
    }

    @Test
    public void storeWindowShowsTabsPackagesAndPricesAndMarksVisitedTabs() throws Exception {
        init();
        prices();
        KGGiftStoreView store = openStore();
        assertFalse(views(store, "Hot deals").isEmpty());
        assertFalse(views(store, "Spend rewards").isEmpty());
        assertFalse(views(store, "$4.99").isEmpty());
        // Before any visit, the tab at index 1 carries the dot.
        assertTrue(KGGiftStore.get().getConfig().tabInfos().get(1).dot);
        ((View) views(store, "Weekly").get(0).getParent()).performClick();
        idle();
        assertEquals(1, KGGiftStore.get().getConfig().currentTabIndex);
        assertFalse(views(store, "Weekly pack").isEmpty());
        // The server now counts the weekly chains as seen.
        Thread.sleep(300);
        // Fetches the config again, so the dot reflects what the server now reports.
        KGGiftStore.get().requestInit(false, "event");
        await(() -> !KGGiftStore.get().isLoading);
        assertFalse(KGGiftStore.get().getConfig().tabInfos().get(1).dot);
    }

    @Test
    public void aCardOnItsBackIsRedrawnWithItsBackButton() throws Exception {
        init();
        KGGiftStoreView store = openStore();
        View list = views(store, "Kingdom pack").get(0);
        while (!(list instanceof RecyclerView)) list = (View) list.getParent();
        // Reads the list's "holders" field through reflection; the test keeps this list and checks
        // card 0 again after the redraw.
        List<?> cards = ReflectionHelpers.getField(list, "holders");
        ((BigGiftPkgHolder) cards.get(0)).v_question_mark.performClick();
        settle();
        // A full redraw, as after a purchase, binds new cards: this one stays on its back, with the way back.
        store.notifyUIDataChanged();
        idle();
        // After the rebind the card still shows its back and its back button.
        assertEquals(View.VISIBLE, ((BigGiftPkgHolder) cards.get(0)).iv_desc_back.getVisibility());
    }

    @Test
    public void popupOpensAndItsCloseIsHeard() throws Exception {
        init();
        // With no recommend call, the popup shows what the server's default config offers.
        send("showPopupWindow", new JSONObject().put("bi_track_key", "bi-1"));
        KGPopView pop = KGWindowManager.getNativeWindow(KGPopView.class);
        assertNotNull(pop);
        assertFalse(views(pop, "Kingdom pack").isEmpty());
        pop.closeCurrentWindow();
        // Closing the popup tells the game with a GiftPopupWindowClose message.
        assertNotNull(heard("GiftPopupWindowClose"));
    }

    @Test
    public void buyAsksTheGameToPayUnderTheMaskAndCancelClosesIt() throws Exception {
        init();
        prices();
        KGGiftStoreView store = openStore();
        tap(store, "$4.99");
        JSONObject pay = heard("pay");
        assertEquals(HOT1, pay.getString("iap_id"));
        // A purchase from the store window is sent with mall_action "mall"; trigger purchases send
        // "trigger".
        assertEquals("mall", pay.getString("mall_action"));
        // A mask window covers the store while the game takes payment.
        assertNotNull(KGWindowManager.getNativeWindow(KGMaskView.class));
        // The purchase is saved in shared preferences until the paid push removes it (see
        // paidPushRefreshesAndThePackageIsBoughtOut).
        assertTrue(SPUtil.getStr(activity, KGGiftStore.KEY_BUY_GIFT_PKG_LOG).contains(HOT1));
        send("cancelPay", new JSONObject());
        // Cancelling the payment removes the mask.
        assertNull(KGWindowManager.getNativeWindow(KGMaskView.class));
    }

    @Test
    public void taskRewardIsClaimedFromTheServer() throws Exception {
        init();
        KGGiftStoreView store = openStore();
        ((View) views(store, "Spend rewards").get(0).getParent()).performClick();
        settle();
        views(store, "Claim").get(0).performClick();
        // A task reward sends no pay message to the game.
        assertNull(heard("pay"));
        // Waits until the server's answer sets the first task's rec_status to 2, after which the
        // page shows Claimed.
        await(() -> ((ActivityTabInfo) KGGiftStore.get().getConfig().tabInfos().get(2)).activityTasks.get(0).getRec_status() == 2);
        assertFalse(views(store, "Claimed").isEmpty());
    }

    @Test
    public void expiredPackageIsRefusedWithAToast() throws Exception {
        init();
        prices();
        KGGiftStoreView store = openStore();
        GiftPkgChainInfo chain = KGGiftStore.get().getConfig().tabInfos().get(0).giftPkgChainInfos.get(0);
        // The chain's end is set to a moment before the synced server time, so the chain counts as
        // expired.
        chain.endTime = KGGiftStore.get().getConfig().syncServerTime() - 1000;
        // Calls startBuy directly with the parameters a click would build, skipping the tap.
        store.startBuy(new PayParams().windowInfo(KGGiftStore.get().getConfig().tabInfos().get(0)).chainInfo(chain)
                .giftPkgInfo(chain.giftPkgInfos.get(0)).actionFrom("click"));
        assertNull(heard("pay"));
        // Refused before payment: no pay message and no mask.
        assertNull(KGWindowManager.getNativeWindow(KGMaskView.class));
        assertEquals("This package has expired", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
    }

    @Test
    public void windowKeyOpensItsTab() throws Exception {
        init();
        send("showGiftStoreWindowExt", new JSONObject().put("type", "mall").put("window_key", "weekly"));
        assertNotNull(KGWindowManager.getNativeWindow(KGGiftStoreView.class));
        // The window key "weekly" selects the tab at index 1.
        assertEquals(1, KGGiftStore.get().getConfig().currentTabIndex);
    }

    @Test
    public void openingTheStoreIsHeardByTheLogCollector() throws Exception {
        // Resets and reinstalls TestGame so the analytics reporting starts fresh for this
        // activity.
        TestGame.reset();
        TestGame.install(activity);
        init();
        openStore();
        // Sends the queued events now, so awaitEvent can find open_store_window among the log
        // collector's custom events.
        ObterexBi.getInstance().flush();
        TestGame.awaitEvent(LogCollectorHandler.BI_APP_TAG + ".custom", "open_store_window");
    }

    @Test
    public void paidPushRefreshesAndThePackageIsBoughtOut() throws Exception {
        init();
        prices();
        KGGiftStoreView store = openStore();
        tap(store, "$4.99");
        assertNotNull(KGWindowManager.getNativeWindow(KGMaskView.class));
        // Marks the purchase as paid on the server, so the refresh after the push sees it as
        // bought.
        assertTrue(paid(uid, HOT1));
        send("pushMessage", new JSONObject().put("cmd", "cms_iap_center_success")
                .put("payload", new JSONObject().put("iap_type", "gift_pkg").put("iap_id", HOT1)));
        await(() -> KGWindowManager.getNativeWindow(KGMaskView.class) == null);
        // No purchases of the package are left, and it counts as bought.
        assertEquals(0, pkg("p_hot_1").times);
        assertTrue(pkg("p_hot_1").buyStatus());
        // The chain now shows its next package, and the kept purchase is gone.
        assertEquals(1, KGGiftStore.get().getConfig().tabInfos().get(0).giftPkgChainInfos.get(0).curGiftPkgIndex);
        assertEquals("", SPUtil.getStr(activity, KGGiftStore.KEY_BUY_GIFT_PKG_LOG));
    }

    @Test
    public void triggerPushShowsTheOfferAndItsPurchaseIsATriggerPurchase() throws Exception {
        init();
        prices();
        // The backend push names the trigger tr_level and this user, and it opens the trigger's
        // offer.
        send("pushMessage", new JSONObject().put("cmd", "cms_backend_push")
                .put("payload", new JSONObject().put("type", 2).put("trigger_id", "tr_level").put("userInfo", new JSONObject().put("uid", uid))));
        await(() -> KGWindowManager.getNativeWindow(KGTriggerView.class) != null);
        KGTriggerView trigger = KGWindowManager.getNativeWindow(KGTriggerView.class);
        assertFalse(views(trigger, "Level-up offer").isEmpty());
        String product = "com.example.pack.levelup";
        // The trigger's product gets an app-store price; notifyUIDataChanged redraws the offer so
        // $1.99 appears.
        send("setAppStoreIapList", new JSONObject().put("iapList", new JSONArray().put(new JSONObject().put("productId", product).put("price", "$1.99").put("priceNum", "1.99"))));
        trigger.notifyUIDataChanged();
        views(trigger, "$1.99").get(0).performClick();
        assertEquals("trigger", heard("pay").getString("mall_action"));
        // A trigger purchase carries its trigger id along with mall_action "trigger".
        assertEquals("tr_level", heard("pay").getString("trigger_id"));
        assertTrue(paid(uid, product));
        send("pushMessage", new JSONObject().put("cmd", "cms_iap_center_success")
                .put("payload", new JSONObject().put("iap_type", "gift_pkg").put("iap_id", product).put("mall_action", "trigger")));
        // The paid push with mall_action "trigger" closes the trigger window before the refresh
        // finishes.
        assertNull(KGWindowManager.getNativeWindow(KGTriggerView.class));
        await(() -> KGWindowManager.getNativeWindow(KGMaskView.class) == null);
    }

    @Test
    public void itemTapAsksTheGameForTipsOrShowsDetails() throws Exception {
        init();
        KGGiftStoreView store = openStore();
        ((View) views(store, "Gems").get(0).getParent()).performClick();
        // The gem item asks the game for tips and opens no details window; the speed-up item opens
        // PropDetailsView.
        assertEquals("gem", heard("requestGameTips").getString("item_id"));
        assertNull(KGWindowManager.getNativeWindow(PropDetailsView.class));
        ((View) views(store, "Speed-up 1h").get(0).getParent()).performClick();
        assertNotNull(KGWindowManager.getNativeWindow(PropDetailsView.class));
    }

    @Test
    public void configWithoutBaseUrlIsRefusedAndMessagesWait() throws Exception {
        // JSONObject.put with a null value removes the key, so this config has no baseUrl.
        KGGiftStore.get().initWithConfig(config().put("baseUrl", null).toString(), heard::add);
        KGGiftStore.get().sendMessageToSdk(message("setGoldCount", new JSONObject().put("goldCount", "777")));
        // Gives background threads and the main looper time to act on the refused config.
        Thread.sleep(300);
        idle();
        // A refused config sends nothing back to the game, not even an init reply.
        assertTrue(heard.isEmpty());
        // The gold message was held, not applied.
        assertEquals("0", KGGiftStore.get().getConfig().gold());
        init();
        // Once a valid init succeeds, the held setGoldCount message is applied.
        assertEquals("777", KGGiftStore.get().getConfig().gold());
    }
}
