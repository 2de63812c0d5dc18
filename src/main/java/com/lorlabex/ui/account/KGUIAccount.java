package com.lorlabex.ui.account;

import android.app.Activity;

import com.lorlabex.ui.account.user.KGUIAccountUserData;

import org.json.JSONObject;

/**
 * The LorlaBex multi-account panel: its data and the callback that receives its events
 * ({eventCode, parameters}).
 */
public class KGUIAccount {
    private static final KGUIAccount instance = new KGUIAccount();

    private KGUIAccountUserData kgUIAccountData = new KGUIAccountUserData(null);
    private JSONObject config;
    private KGUIAccountCallback callback;

    public static KGUIAccount getInstance() {
        return instance;
    }

    /** cfg: {gameId, lang, pkgChannel, baseUrl, socialTypes}. */
    public void initKGUIAccount(JSONObject cfg, KGUIAccountCallback callback) {
        this.config = cfg;
        this.callback = callback;
        this.kgUIAccountData = new KGUIAccountUserData(cfg.optString("baseUrl", null));
    }

    public KGUIAccountUserData getKGUIAccountData() {
        return kgUIAccountData;
    }

    /** Shows the panel over the activity (its view comes with the panel's own work). */
    public void showUIAccountView(Activity activity) {
    }

    public interface KGUIAccountCallback {
        void onKGUIAccountCallback(JSONObject jsonObject);
    }
}
