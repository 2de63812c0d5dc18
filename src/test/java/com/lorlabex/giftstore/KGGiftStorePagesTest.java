/*
 * Checks each store tab, activity page and popup type: the expected view class appears, and
 * tapping a price asks the game to pay for the expected product. Each case runs init again, which
 * here also sends the app-store prices, so the server's answer follows the latest recommend call.
 * buysWith taps a price and then cancels the payment, so the next case starts without a payment
 * mask. The tables pair each tab name or window key with the view class it should show and a price
 * and product from PRICES.
 */
package com.lorlabex.giftstore;

import static com.obterex.sdk.TestGame.await;
import static com.obterex.sdk.TestGame.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.KeyEvent;
import android.view.View;

import com.lorlabex.giftstore.impl.views.ActivityAccumulatedSpendNViewImpl;
import com.lorlabex.giftstore.impl.views.ActivityBuyNSendMViewImpl;
import com.lorlabex.giftstore.impl.views.ActivitySingleBuyNSendMViewImpl;
import com.lorlabex.giftstore.impl.views.ActivitySingleGiftPkgViewImpl;
import com.lorlabex.giftstore.impl.views.FreeGiftBoxView;
import com.lorlabex.giftstore.impl.views.PopViewActivityAccumulatedSpendNVewImpl;
import com.lorlabex.giftstore.impl.views.PopViewActivityOptionalGiftVewImpl;
import com.lorlabex.giftstore.impl.views.PopViewBuyNSendMActivityImpl;
import com.lorlabex.giftstore.impl.views.PopViewFirstChargeViewImpl;
import com.lorlabex.giftstore.impl.views.PopViewGiftPkgImpl;
import com.lorlabex.giftstore.impl.views.PopViewSingleBuyNSendMViewImpl;
import com.lorlabex.giftstore.impl.views.PopViewSingleGiftPkgActivityImpl;
import com.lorlabex.giftstore.impl.views.PropPkgDetailsView;
import com.lorlabex.giftstore.views.KGActivityView;
import com.lorlabex.giftstore.views.KGGiftStoreView;
import com.lorlabex.giftstore.views.KGPopView;
import com.lorlabex.tools.KGWindowManager;
import com.obterex.stub.GiftStoreHandler;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The store's cards and activity pages, and the popup of each window and activity type, each opened with its
 * packages and bought from, as a game drives them through KGGiftStore.get() with the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1136dp-h640dp-land-mdpi")
public class KGGiftStorePagesTest extends GiftStoreTestSupport {
    @Override
    void init() throws Exception {
        super.init();
        prices();
    }

    private KGGiftStoreView openTab(String name) throws Exception {
        KGGiftStoreView store = openStore();
        // Taps the tab's name; settle lets the next tap pass the click guard.
        tap(store, name);
        settle();
        return store;
    }

    /** Opens the popup of the window the server now recommends. */
    private KGPopView popup(String windowKey) throws Exception {
        // The server's recommended window for this uid changes, and the init that follows fetches
        // a config that carries it.
        GiftStoreHandler.recommend(uid, windowKey);
        init();
        send("showPopupWindow", new JSONObject().put("bi_track_key", "bi-1"));
        settle();
        // Null if no popup opened; activityTypeWithoutAPopupShowsNone relies on this.
        return KGWindowManager.getNativeWindow(KGPopView.class);
    }

    private void buysWith(View root, String price, String iapId) throws Exception {
        // Cleared so that heard("pay") can only match this tap's request.
        heard.clear();
        tap(root, price);
        assertEquals(iapId, heard("pay").getString("iap_id"));
        // Cancelling closes the payment mask, and settle moves past the click guard, so the next
        // case can tap again.
        send("cancelPay", new JSONObject());
        settle();
    }

    private static <T extends View> T only(View root, Class<T> type) {
        List<T> found = views(root, type);
        // Exactly one such view must be on screen; the class's simple name labels the failure.
        assertEquals(type.getSimpleName(), 1, found.size());
        return found.get(0);
    }

    @Test
    public void smallCardBuysItsPackageAndARandomPackageShowsItsChances() throws Exception {
        init();
        KGGiftStoreView store = openTab("Hot deals");
        buysWith(store, "$0.99", "com.example.pack.coin");
        // A random package's details list the chances of what it holds.
        tap(store, "Mystery chest");
        // Opening the random package's chance list shows as a PropPkgDetailsView window.
        assertNotNull(KGWindowManager.getNativeWindow(PropPkgDetailsView.class));
    }

    @Test
    public void eachActivityPageShowsItsPackagesAndBuys() throws Exception {
        // tab, its one page, the type the page shows, a price on it and its package
        Object[][] pages = {{"Builder sale", ActivitySingleGiftPkgViewImpl.class, "single_group_sales", "$1.01", "com.example.pack.single1"},
                {"Buy more", ActivitySingleBuyNSendMViewImpl.class, "single_buy_n_send_m", "$1.03", "com.example.pack.more1"},
                {"Buy N get M", ActivityBuyNSendMViewImpl.class, "buy_n_send_m", "$1.04", "com.example.pack.morea"},
                // an activity without a page of its own shows its chains as a list
                {"Daily deal", KGActivityView.class, "buy_n_send_m", "$1.08", "com.example.pack.daily"}};
        for (Object[] page : pages) {
            init();
            KGGiftStoreView store = openTab((String) page[0]);
            // The page must be the row's only view of that class, and its activity type must equal
            // the row's type string.
            assertEquals(page[2], only(store, (Class<? extends KGActivityView>) page[1]).getActivityType());
            buysWith(store, (String) page[3], (String) page[4]);
            // Closes this store window before the next row's init opens a new one.
            store.closeCurrentWindow();
            idle();
        }
    }

    @Test
    public void accumulatedSpendPageShowsItsTasksAndItsFreeBoxClaims() throws Exception {
        init();
        KGGiftStoreView store = openTab("Spend rewards");
        // Nested checks: exactly one accumulated-spend page, and exactly one free box inside it.
        FreeGiftBoxView box = only(only(store, ActivityAccumulatedSpendNViewImpl.class), FreeGiftBoxView.class);
        assertFalse(views(store, "Claim").isEmpty());
        // The free box is claimed from the server, not paid.
        for (int i = 0; i < box.getChildCount(); i++) if (box.getChildAt(i).hasOnClickListeners()) box.getChildAt(i).performClick();
        // Waits until the server's answer marks the first package in the free group of the tab at
        // index 2 as bought.
        await(() -> KGGiftStore.get().getConfig().tabInfos().get(2).freeGroupData.giftPkgInfos.get(0).buyStatus());
        // No pay message was sent, so the box was claimed without payment.
        assertNull(heard("pay"));
    }

    @Test
    public void eachActivityPopupShowsItsPackagesAndBuys() throws Exception {
        init();
        // Each row gives the window key passed to popup, the expected class name, a price on the
        // popup and its product.
        String[][] popups = {{"single", PopViewSingleGiftPkgActivityImpl.class.getName(), "$1.01", "com.example.pack.single1"},
                {"single_more", PopViewSingleBuyNSendMViewImpl.class.getName(), "$1.03", "com.example.pack.more1"},
                {"more", PopViewBuyNSendMActivityImpl.class.getName(), "$1.04", "com.example.pack.morea"},
                {"optional", PopViewActivityOptionalGiftVewImpl.class.getName(), "$1.06", "com.example.pack.optional"},
                {"first", PopViewFirstChargeViewImpl.class.getName(), "$1.07", "com.example.pack.first"},
                {"hot", PopViewGiftPkgImpl.class.getName(), "$4.99", "com.example.pack.hot1"}};
        for (String[] popup : popups) {
            KGPopView pop = popup(popup[0]);
            // Names are compared as strings, so a failure shows both class names.
            assertEquals(popup[1], pop.getClass().getName());
            buysWith(pop, popup[2], popup[3]);
            pop.closeCurrentWindow();
            idle();
        }
        // The spend popup is only checked for its class here; backClosesAPopupAfterAClaim taps its
        // Claim button.
        assertEquals(PopViewActivityAccumulatedSpendNVewImpl.class, popup("spend").getClass());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // in touch mode, as a device: a view that hides gives its focus to no other
    public void backClosesAPopupAfterAClaim() throws Exception {
        init();
        KGPopView pop = popup("spend");
        tap(pop, "Claim");
        // Waits for the server's answer to replace Claim with Claimed.
        await(() -> !views(pop, "Claimed").isEmpty());
        // A down and then an up event make one full press of the back key.
        activity.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The popup must be gone after that single back press.
        assertNull(KGWindowManager.getNativeWindow(KGPopView.class));
    }

    @Test
    public void activityTypeWithoutAPopupShowsNone() throws Exception {
        init();
        // "daily" has an activity page of its own (see the tab table), but no popup view is shown
        // for it.
        assertNull(popup("daily"));
    }
}
