/*
 * Trims the text and parses it as an int or a float, catching every exception.
 */
package com.lorlabex.tools;

/**
 * Number parsing that gives 0 for missing or bad text.
 */
public final class NumberUtil {
    private NumberUtil() {
    }

    public static int toInt(String value) {
        try {
            // Null text throws here, and so do " 12x" and "3000000000"; the catch turns each of
            // them into 0.
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static float toFloat(String value) {
        try {
            return Float.parseFloat(value.trim());
        } catch (Exception e) {
            return 0f;
        }
    }
}
