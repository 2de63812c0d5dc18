package com.lorlabex.tools;

import android.content.Context;

public class UIUtil {
    /** A string resource by name. */
    public static String getString(Context context, String name) {
        return context.getString(context.getResources().getIdentifier(name, "string", context.getPackageName()));
    }
}
