/*
 * Wraps android.util.Log behind one static debug switch that starts off, so i and d cost only a
 * flag check until setDebug(true). Every level goes through join and error, which take a trailing
 * Throwable as the stack to log instead of text. The _F forms format first and pass the single
 * resulting string on.
 */
package com.lorlabex.tools;

import android.util.Log;

import java.text.MessageFormat;

/**
 * The SDK's log: i/d print only with debug on, w/e always. The parts of a message are joined; a trailing
 * Throwable is logged with its stack. The _F forms take a MessageFormat pattern ({0}, {1} ...).
 */
public class KGLog {

    private static boolean debug = false;

    public static void setDebug(boolean isDebug) {
        debug = isDebug;
    }

    public static void d(String tag, Object... parts) {
        if (debug) Log.d(tag, join(parts), error(parts));
    }

    public static void i(String tag, Object... parts) {
        if (debug) Log.i(tag, join(parts), error(parts));
    }

    public static void w(String tag, Object... parts) {
        Log.w(tag, join(parts), error(parts));
    }

    public static void e(String tag, Object... parts) {
        Log.e(tag, join(parts), error(parts));
    }

    public static void i_F(String tag, String pattern, Object... args) {
        i(tag, format(pattern, args));
    }

    public static void w_F(String tag, String pattern, Object... args) {
        w(tag, format(pattern, args));
    }

    public static void e_F(String tag, String pattern, Object... args) {
        e(tag, format(pattern, args));
    }

    private static String format(String pattern, Object... args) {
        try {
            return MessageFormat.format(String.valueOf(pattern), args);
        } catch (IllegalArgumentException e) {
            // A bad pattern falls back to the raw pattern plus the joined args, so formatting
            // never throws; e.g. pattern "{x}" with args 1, 2 logs "{x} 12".
            return pattern + " " + join(args);
        }
    }

    private static Throwable error(Object... parts) {
        if (parts != null && parts.length > 0 && parts[parts.length - 1] instanceof Throwable) {
            return (Throwable) parts[parts.length - 1];
        }
        return null;
    }

    private static String join(Object... parts) {
        if (parts == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        // A trailing Throwable is left out of the text because Log prints it with its stack; e.g.
        // parts ("a", 1, ex) give "a1".
        int n = error(parts) != null ? parts.length - 1 : parts.length;
        for (int i = 0; i < n; i++) {
            sb.append(parts[i]);
        }
        return sb.toString();
    }
}
