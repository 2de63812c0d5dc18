/*
 * Reads and writes strings in one private preferences file shared by every caller. Writes go
 * through apply, so putStr returns before the value reaches disk.
 */
package com.milavia.sdk.base.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String values kept in the milavia modules' shared preferences.
 */
public final class FunSPref {
    private static final String NAME = "milavia_sdk_base";

    private FunSPref() {}

    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static void putStr(Context context, String key, String value) {
        sp(context).edit().putString(key, value).apply();
    }

    public static String getStr(Context context, String key) {
        // A missing key reads as null here.
        return getStr(context, key, null);
    }

    public static String getStr(Context context, String key, String def) {
        return sp(context).getString(key, def);
    }
}
