package com.lorlabex.tools.http;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Form fields and files of a POST: sent url-encoded, or as multipart when it holds a file.
 */
public class KGRequestBody {
    final Map<String, String> fields = new LinkedHashMap<>();
    final Map<String, File> files = new LinkedHashMap<>();

    public KGRequestBody add(String key, String value) {
        fields.put(key, value == null ? "" : value);
        return this;
    }

    public KGRequestBody addFile(String key, File file) {
        files.put(key, file);
        return this;
    }

    public boolean isMultipart() {
        return !files.isEmpty();
    }

    public String encoded() {
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            if (out.length() > 0) out.append('&');
            out.append(URLEncoder.encode(field.getKey(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(field.getValue(), StandardCharsets.UTF_8));
        }
        return out.toString();
    }
}
