package com.lorlabex.tools;

import android.content.Context;
import android.content.SharedPreferences;

public class SPUtil {
    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences("kg_sdk_sp", Context.MODE_PRIVATE);
    }

    public static String getStr(Context context, String key) {
        return sp(context).getString(key, "");
    }

    public static long getLong(Context context, String key, long def) {
        return sp(context).getLong(key, def);
    }

    public static void putLong(Context context, String key, long value) {
        sp(context).edit().putLong(key, value).apply();
    }

    public static void putSync(Context context, String key, long value) {
        sp(context).edit().putLong(key, value).commit();
    }

    public static void putSync(Context context, String key, String value) {
        sp(context).edit().putString(key, value).commit();
    }
}
