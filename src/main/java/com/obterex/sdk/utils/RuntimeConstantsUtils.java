package com.obterex.sdk.utils;

import com.obterex.sdk.ObterexSdk;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** What the game hands to install (its extension map) and the endpoints set before it. */
public class RuntimeConstantsUtils {

    private static final Map<String, String> constants = new HashMap<>();

    public static void update(Map<String, String> extension) {
        if (extension != null) {
            constants.putAll(extension);
        }
    }

    /** The game's language: extension "lang", else the one set by setGameLanguage, else the device's. */
    public static String getLanguageCode() {
        String lang = constants.get("lang");
        if (lang == null) lang = ObterexSdk.gameLanguageCode;
        return lang != null ? lang : Locale.getDefault().getLanguage();
    }

    public static String getPassportClientEndpoint() {
        return ObterexSdk.passportClientEndpoint;
    }

    public static String getPassportServerEndpoint() {
        return ObterexSdk.passportServerEndpoint;
    }
}
