package com.obterex.sdk;

import android.app.Activity;

import com.obterex.sdk.utils.ContextUtils;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class ObterexSdkUtils {

    /**
     * The text of the raw resource of this name (res/raw/<name>), trimmed; null when there is none.
     */
    public static String getRawConfig(String name) {
        Activity activity = ContextUtils.getCurrentActivity();
        if (activity == null) {
            activity = KGTools.getActivity();
        }
        if (activity == null) {
            return null;
        }
        int id = activity.getResources().getIdentifier(name, "raw", activity.getPackageName());
        if (id == 0) {
            return null;
        }
        try (InputStream in = activity.getResources().openRawResource(id)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toString(StandardCharsets.UTF_8.name()).trim();
        } catch (Exception e) {
            KGLog.w("ObterexSdkUtils", "getRawConfig failed: " + name, e);
            return null;
        }
    }
}
