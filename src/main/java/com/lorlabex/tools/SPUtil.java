/*
 * Wraps one private preferences file with typed get and put helpers that all go through sp(). The
 * put methods save with apply(), which returns before the disk write; only putSync waits for it.
 */
package com.lorlabex.tools;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's shared preferences, one file for all areas.
 */
public final class SPUtil {
    public static final String SP_NAME = "kg_tools_sp";

    private SPUtil() {
    }

    private static SharedPreferences sp(Context context) {
        // Because it goes through the application context, any context passed opens the same file.
        return context.getApplicationContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static String getStr(Context context, String key) {
        // A missing key reads as the empty string.
        return getStr(context, key, "");
    }

    public static String getStr(Context context, String key, String def) {
        return sp(context).getString(key, def);
    }

    public static void putStr(Context context, String key, String value) {
        sp(context).edit().putString(key, value).apply();
    }

    public static long getLong(Context context, String key, long def) {
        return sp(context).getLong(key, def);
    }

    public static void putLong(Context context, String key, long value) {
        sp(context).edit().putLong(key, value).apply();
    }

    public static boolean getBool(Context context, String key, boolean def) {
        return sp(context).getBoolean(key, def);
    }

    public static void putBool(Context context, String key, boolean value) {
        sp(context).edit().putBoolean(key, value).apply();
    }

    public static void putSync(Context context, String key, long value) {
        // commit() returns only after the write finishes, so the value is on disk even if the
        // process ends right after. It blocks the calling thread while it writes.
        sp(context).edit().putLong(key, value).commit();
    }

    public static void putSync(Context context, String key, String value) {
        sp(context).edit().putString(key, value).commit();
    }

    public static void remove(Context context, String key) {
        sp(context).edit().remove(key).apply();
    }
}
