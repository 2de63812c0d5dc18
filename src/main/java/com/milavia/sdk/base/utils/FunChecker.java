/*
 * Guard that throws NullPointerException with the given message when a value is null.
 */
package com.milavia.sdk.base.utils;

public final class FunChecker {
    private FunChecker() {}

    public static void checkNotNull(Object value, String message) {
        if (value == null) {
            throw new NullPointerException(message);
        }
    }
}
