package com.lorlabex.tools.http;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * URL helpers.
 */
public final class KGHttp {
    private KGHttp() {
    }

    /** The raw (still encoded) value of a query parameter, or "" when the URL has none. */
    public static String getQueryParameter(String url, String key) {
        int q = url == null ? -1 : url.indexOf('?');
        if (q < 0) return "";
        String query = url.substring(q + 1);
        int hash = query.indexOf('#');
        if (hash >= 0) query = query.substring(0, hash);
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            if (name.equals(key)) return eq < 0 ? "" : pair.substring(eq + 1);
        }
        return "";
    }

    public static String encode(String value) {
        return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
