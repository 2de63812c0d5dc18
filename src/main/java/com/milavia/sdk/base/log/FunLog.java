/*
 * Formats messages and writes them to Android Log at five levels, all under one tag.
 */
package com.milavia.sdk.base.log;

import android.util.Log;

import java.text.MessageFormat;

/**
 * Log of the milavia modules. A message with "{0}" is a MessageFormat pattern for the arguments;
 * otherwise the arguments (a tag's message, a Throwable ...) are appended.
 */
public final class FunLog {
    private static final String TAG = "[milavia]";

    private FunLog() {}

    public static void v(String msg, Object... args) {
        Log.v(TAG, message(msg, args));
    }

    public static void d(String msg, Object... args) {
        Log.d(TAG, message(msg, args));
    }

    public static void i(String msg, Object... args) {
        Log.i(TAG, message(msg, args));
    }

    public static void w(String msg, Object... args) {
        Log.w(TAG, message(msg, args));
    }

    public static void e(String msg, Object... args) {
        Log.e(TAG, message(msg, args));
    }

    /**
     * With no arguments the text is returned unchanged, even if it contains braces. A message
     * containing {0} goes through MessageFormat, where single quotes act as escapes. Otherwise
     * each argument is appended after a space, a Throwable as its full stack trace: e("load", ex)
     * gives "load" followed by the trace.
     */
    static String message(String msg, Object... args) {
        String text = String.valueOf(msg);
        if (args == null || args.length == 0) {
            return text;
        }
        if (text.contains("{0}")) {
            return MessageFormat.format(text, args);
        }
        StringBuilder sb = new StringBuilder(text);
        for (Object arg : args) {
            sb.append(' ').append(arg instanceof Throwable ? Log.getStackTraceString((Throwable) arg) : arg);
        }
        return sb.toString();
    }
}
