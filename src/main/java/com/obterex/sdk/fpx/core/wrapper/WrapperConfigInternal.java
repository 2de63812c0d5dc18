package com.obterex.sdk.fpx.core.wrapper;

import android.content.Context;

import com.milavia.sdk.base.log.FunLog;
import com.milavia.sdk.base.utils.FunIOUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the platform's config, the asset fpx_config.json that ships with the SDK: an object whose
 * "modules" array lists each wrapper (module_name, module_class_name, extr), in init order.
 */
public final class WrapperConfigInternal {
    static final String CONFIG_ASSET = "fpx_config.json";
    private static final WrapperConfigInternal sInstance = new WrapperConfigInternal();

    private WrapperConfigInternal() {}

    public static WrapperConfigInternal getInstance() {
        return sInstance;
    }

    /** The whole config, or null when the asset is missing or unreadable. */
    public JSONObject getFpxConfig(Context context) {
        InputStream in = null;
        try {
            in = context.getAssets().open(CONFIG_ASSET);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            return new JSONObject(out.toString("UTF-8"));
        } catch (Exception e) {
            FunLog.e("[WrapperConfigInternal] read {0} failed: {1}", CONFIG_ASSET, e.getMessage());
            return null;
        } finally {
            FunIOUtil.close(in);
        }
    }

    /** The module entries by module_name, in config order. */
    public LinkedHashMap<String, JSONObject> getWrapperConfig(Context context) {
        LinkedHashMap<String, JSONObject> map = new LinkedHashMap<>();
        JSONObject config = getFpxConfig(context);
        JSONArray modules = config == null ? null : config.optJSONArray("modules");
        for (int i = 0; modules != null && i < modules.length(); i++) {
            JSONObject entry = modules.optJSONObject(i);
            if (entry != null) {
                map.put(entry.optString("module_name"), entry);
            }
        }
        return map;
    }
}
