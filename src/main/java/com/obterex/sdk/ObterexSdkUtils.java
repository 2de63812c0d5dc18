/*
 * Loads a text config bundled as a raw resource of the app's own package. The resource is found by
 * name at run time, decoded as UTF-8 and trimmed. Any failure reads as no config.
 */
package com.obterex.sdk;

import android.content.Context;

import com.obterex.sdk.utils.ContextUtils;
import com.lorlabex.tools.KGLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class ObterexSdkUtils {

    /**
     * The text of the raw resource of this name (res/raw/<name>), trimmed; null when there is none.
     */
    public static String getRawConfig(String name) {
        Context context = ContextUtils.getContext();
        if (context == null) {
            return null;
        }
        // getIdentifier returns 0 when the app's package has no raw resource with this name.
        int id = context.getResources().getIdentifier(name, "raw", context.getPackageName());
        if (id == 0) {
            return null;
        }
        try (InputStream in = context.getResources().openRawResource(id)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // Copies in 4 KB chunks until read returns -1 at the end of the stream.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toString(StandardCharsets.UTF_8.name()).trim();
        } catch (Exception e) {
            // Any read or decode failure is logged, and the caller gets null as if no resource
            // existed.
            KGLog.w("ObterexSdkUtils", "getRawConfig failed: " + name, e);
            return null;
        }
    }
}
