/*
 * Shared UTF-8 charset, plus a close helper that skips null and swallows close errors.
 */
package com.milavia.sdk.base.utils;

import java.io.Closeable;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class FunIOUtil {
    public static final Charset UTF8_CHARSET = StandardCharsets.UTF_8;

    private FunIOUtil() {}

    public static void close(Closeable closeable) {
        if (closeable != null) {
            // Close errors are dropped so cleanup in finally blocks cannot replace an earlier
            // exception.
            try {
                closeable.close();
            } catch (Exception ignored) {
            }
        }
    }
}
