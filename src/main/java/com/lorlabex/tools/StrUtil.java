package com.lorlabex.tools;

/**
 * Text helpers: null-safe toString and placeholder replacement ("{0}", "{1}", "{color}" ...).
 */
public final class StrUtil {
    private StrUtil() {
    }

    public static String toString(Object value) {
        return value == null ? "null" : value.toString();
    }

    public static String toString(String value, String def) {
        return value == null || value.isEmpty() ? def : value;
    }

    /** Replaces every key in the text by its value. */
    public static String format(String text, String key, String value) {
        if (text == null) return null;
        return text.replace(key, String.valueOf(value));
    }

    /** Replaces keys[i] by values[i] for each pair. */
    public static String format(String text, String[] keys, Object... values) {
        if (text == null) return null;
        for (int i = 0; i < keys.length && i < values.length; i++) {
            text = text.replace(keys[i], String.valueOf(values[i]));
        }
        return text;
    }
}
