package com.obterex.sdk.fpx.core.wrapper.privacy;

import com.obterex.sdk.fpx.core.wrapper.BaseCoreWrapper;

import java.util.Map;

/**
 * The privacy module: asks for consent before any other module starts.
 */
public abstract class PrivacyBaseWrapper extends BaseCoreWrapper {

    public abstract void init(Map<String, String> constantsMap, OnPrivacyListener listener);

    public interface OnPrivacyListener {
        /** true when the player agreed. */
        void onResult(boolean agreed);
    }
}
