/*
 * Stand-in for the captcha service's configuration (com.netease.nis.captcha, an outside service's AAR
 * that can't be had here): the builder members the guard sets, kept for the stand-in Captcha's view.
 */
package com.netease.nis.captcha;

import android.content.Context;

public class CaptchaConfiguration {
    public enum LangType {
        LANG_EN, LANG_JA, LANG_KO, LANG_RU, LANG_TH, LANG_TR, LANG_PT, LANG_IT, LANG_FR, LANG_DE, LANG_ES,
        LANG_PL, LANG_AR, LANG_VI, LANG_ID, LANG_ZH_CN, LANG_ZH_TW
    }

    final Context context;
    final String captchaId;
    /**
     * Stored but never read: the stub Captcha's dialog is always in English, while the library
     * shows its captcha in this language.
     */
    final LangType langType;
    final boolean hideCloseButton;
    final boolean touchOutsideDisappear;
    final CaptchaListener listener;

    private CaptchaConfiguration(Builder builder, Context context) {
        this.context = context;
        this.captchaId = builder.captchaId;
        this.langType = builder.langType;
        this.hideCloseButton = builder.hideCloseButton;
        this.touchOutsideDisappear = builder.touchOutsideDisappear;
        this.listener = builder.listener;
    }

    public static class Builder {
        private String captchaId;
        private LangType langType = LangType.LANG_EN;
        private boolean hideCloseButton;
        private boolean touchOutsideDisappear = true;
        private CaptchaListener listener;

        public Builder captchaId(String captchaId) {
            this.captchaId = captchaId;
            return this;
        }

        public Builder languageType(LangType langType) {
            this.langType = langType;
            return this;
        }

        public Builder hideCloseButton(boolean hide) {
            this.hideCloseButton = hide;
            return this;
        }

        public Builder touchOutsideDisappear(boolean disappear) {
            this.touchOutsideDisappear = disappear;
            return this;
        }

        /**
         * Ignored here, since no field keeps the flag; the library's builder records it.
         */
        public Builder useDefaultFallback(boolean useDefaultFallback) {
            return this;
        }

        public Builder listener(CaptchaListener listener) {
            this.listener = listener;
            return this;
        }

        public CaptchaConfiguration build(Context context) {
            return new CaptchaConfiguration(this, context);
        }
    }
}
