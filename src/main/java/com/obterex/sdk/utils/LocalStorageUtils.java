/*
 * Keeps the SDK's strings, longs and serialised objects in one private SharedPreferences file
 * reached through the context ContextUtils hands out. While there is no context every write
 * silently does nothing and every read returns its default. The first-launch mark and the guid are
 * written once and then only read back, and objects go through ObjectSerializer as Base64 text
 * under an ordinary string key.
 */
package com.obterex.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.Serializable;
import java.util.UUID;

/** The SDK's own key-value store (SharedPreferences "obterex_sdk"). */
public class LocalStorageUtils {

    private static final String PREFS = "obterex_sdk";
    private static final String KEY_FIRST_LAUNCH_TS = "FIRST_LAUNCH_TS";
    private static boolean firstLaunch = false;

    private static SharedPreferences prefs() {
        Context context = ContextUtils.getContext();
        // Looked up again on every call, so storage starts working as soon as a context becomes
        // available.
        return context == null ? null : context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void save(String key, String value) {
        SharedPreferences prefs = prefs();
        // apply() writes to disk in the background; the in-memory value is visible to retrieve at
        // once.
        if (prefs != null) prefs.edit().putString(key, value).apply();
    }

    public static void save(String key, long value) {
        SharedPreferences prefs = prefs();
        if (prefs != null) prefs.edit().putLong(key, value).apply();
    }

    public static String retrieve(String key, String defaultValue) {
        SharedPreferences prefs = prefs();
        try {
            // A key holding another type, such as a long written by save(String, long), throws
            // ClassCastException and yields the default.
            return prefs == null ? defaultValue : prefs.getString(key, defaultValue);
        } catch (ClassCastException e) {
            return defaultValue;
        }
    }

    public static long retrieveLong(String key, long defaultValue) {
        SharedPreferences prefs = prefs();
        try {
            return prefs == null ? defaultValue : prefs.getLong(key, defaultValue);
        } catch (ClassCastException e) {
            return defaultValue;
        }
    }

    public static void wipe(String key) {
        SharedPreferences prefs = prefs();
        if (prefs != null) prefs.edit().remove(key).apply();
    }

    /** Marks the first launch on the first install ever; isFirstLaunch() then holds for this run. */
    public static void saveFirstLaunchIfNeed() {
        // A stored 0 and a missing key both count as never launched; the flag is static, so it is
        // true only in the run that wrote the timestamp.
        if (retrieveLong(KEY_FIRST_LAUNCH_TS, 0) == 0) {
            save(KEY_FIRST_LAUNCH_TS, System.currentTimeMillis());
            firstLaunch = true;
        }
    }

    public static boolean isFirstLaunch() {
        return firstLaunch;
    }

    /** The device's stored guid; made once from seed and a random part. */
    public static String retrieveOrCreateGuid(String seed) {
        String guid = retrieve("guid", null);
        if (guid == null) {
            // 32 hex characters from MD5 of the seed plus a random UUID; a null seed is
            // concatenated as the text "null".
            guid = DeviceUtils.md5(seed + UUID.randomUUID());
            save("guid", guid);
        }
        return guid;
    }

    public static void writeObject(String key, Serializable object) {
        try {
            save(key, ObjectSerializer.serialize(object));
        } catch (Exception e) {
            com.lorlabex.tools.KGLog.w("LocalStorageUtils", "writeObject failed: " + key, e);
        }
    }

    /** The object stored under key; null when none is, or storage isn't ready. */
    public static Object readObject(String key) {
        try {
            String text = retrieve(key, null);
            // Bad Base64, a broken stream or an unknown class all come back as null, as does a
            // missing key.
            return text == null ? null : ObjectSerializer.deserialize(text);
        } catch (Exception e) {
            return null;
        }
    }

    public static void saveSubscriptionToLocal(String key, String value) {
        save(key, value);
    }

    public static String getSubscriptionLocalSave(String key) {
        return retrieve(key, null);
    }
}
