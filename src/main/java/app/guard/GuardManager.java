/*
 * Lazily created singleton that holds the BridgeHolder. The captcha, fingerprint and device-id
 * callbacks send their JSON messages to this holder. It also maps language codes to the captcha
 * SDK's LangType.
 */
package app.guard;

import com.netease.nis.captcha.CaptchaConfiguration;
import com.netease.nis.captcha.CaptchaConfiguration.LangType;

public final class GuardManager {
    public static GuardManager instance;
    public BridgeHolder holder;

    /**
     * Double-checked creation: the outer test skips the lock once the instance exists, and the
     * inner test stops a thread that waited on the lock from making a second instance.
     */
    public static GuardManager getInstance() {
        if (instance == null) {
            synchronized (GuardManager.class) {
                if (instance == null)
                    instance = new GuardManager();
            }
        }
        return instance;
    }

    /**
     * Matching is exact and case-sensitive, so "EN", "zh-cn" or any unlisted code falls back to
     * English. A null lang throws NullPointerException from the string switch.
     */
    public final CaptchaConfiguration.LangType parseLangType(String lang) {
        switch (lang) {
            case "en":
                return LangType.LANG_EN;
            case "ja":
                return LangType.LANG_JA;
            case "ko":
                return LangType.LANG_KO;
            case "ru":
                return LangType.LANG_RU;
            case "th":
                return LangType.LANG_TH;
            case "tr":
                return LangType.LANG_TR;
            case "pt":
                return LangType.LANG_PT;
            case "it":
                return LangType.LANG_IT;
            case "fr":
                return LangType.LANG_FR;
            case "de":
                return LangType.LANG_DE;
            case "es":
                return LangType.LANG_ES;
            case "pl":
                return LangType.LANG_PL;
            case "ar":
                return LangType.LANG_AR;
            case "vi":
                return LangType.LANG_VI;
            case "id":
                return LangType.LANG_ID;
            case "zh-CN":
                return LangType.LANG_ZH_CN;
            case "zh-TW":
                return LangType.LANG_ZH_TW;
            default:
                return LangType.LANG_EN;
        }
    }
}
