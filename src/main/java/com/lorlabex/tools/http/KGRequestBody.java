package com.lorlabex.tools.http;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Form fields and files of a POST: sent url-encoded, or as multipart when it holds a file. Each
 * file part is {name, file name, File or content Uri}; parts may share a name.
 */
public class KGRequestBody {
    final Map<String, String> fields = new LinkedHashMap<>();
    final List<Object[]> files = new ArrayList<>();

    public KGRequestBody add(String key, String value) {
        fields.put(key, value == null ? "" : value);
        return this;
    }

    public KGRequestBody addFile(String key, File file) {
        return addFile(key, file.getName(), file);
    }

    /** A part read from a File or an android.net.Uri, sent under the given file name. */
    public KGRequestBody addFile(String key, String fileName, Object file) {
        files.add(new Object[]{key, fileName, file});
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
