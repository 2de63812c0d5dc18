package com.lorlabex.kgsocial;

import android.app.Activity;

import org.json.JSONObject;

/**
 * The LorlaBex social pages (login, register, what is a LorlaBex account) at kgSocialBaseUrl; they
 * report {eventCode 1001 login | 1002 register, parameters{uid, token, nickName, level, pictureUrl}}.
 */
public class KGSocial {
    private static final KGSocial instance = new KGSocial();

    private JSONObject config;
    private KGSocialCallback callback;

    public static KGSocial getInstance() {
        return instance;
    }

    /** cfg: {gameId, kgSocialBaseUrl, deviceId, deviceName}. */
    public void initKGSocial(JSONObject cfg, KGSocialCallback callback) {
        this.config = cfg;
        this.callback = callback;
    }

    /** message: {method login | register | whatIsKGAccount, lang, defaultKGAccount?}; shows its page. */
    public void sendMessage(Activity activity, JSONObject message) {
    }

    public interface KGSocialCallback {
        void onKGSocialCallback(JSONObject jsonObject);
    }
}
