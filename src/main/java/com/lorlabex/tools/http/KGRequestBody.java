package com.lorlabex.tools.http;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * A form body (application/x-www-form-urlencoded); fields keep the order they were added in.
 */
public class KGRequestBody {
    private final StringBuilder form = new StringBuilder();

    public KGRequestBody add(String key, String value) {
        if (form.length() > 0) {
            form.append('&');
        }
        form.append(URLEncoder.encode(key, StandardCharsets.UTF_8)).append('=')
                .append(URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8));
        return this;
    }

    byte[] bytes() {
        return form.toString().getBytes(StandardCharsets.UTF_8);
    }
}
