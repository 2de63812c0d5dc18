package com.lorlabex.giftstore.utils;

import android.text.TextUtils;

import com.lorlabex.giftstore.KGGiftStore;
import com.lorlabex.giftstore.KGConfig;
import com.lorlabex.tools.KGTools;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Turns an image key of the store data into a uri: the picture of the unpacked resource package
 * when it holds one, else the CDN's. Full uris (http, https, file, android_asset) pass as they are.
 */
public final class ImgToUrl {
    public static final String RESOURCE_DIR = "kg_gift_resource";
    private static final Map<String, String> CACHE = new HashMap<>();

    private ImgToUrl() {
    }

    public static synchronized String keyToUrl(String key) {
        if (TextUtils.isEmpty(key)) return "";
        if (key.contains("://")) return key;
        String url = CACHE.get(key);
        if (url != null) return url;
        File file = new File(resourceDir(), key);
        if (file.isFile()) {
            url = "file://" + file.getAbsolutePath();
        } else {
            KGConfig config = KGGiftStore.get().getConfig();
            String cdn = config == null || config.cdnPath4Img == null ? "" : config.cdnPath4Img;
            url = cdn + key;
        }
        CACHE.put(key, url);
        return url;
    }

    public static synchronized void clearCache() {
        CACHE.clear();
    }

    /** Where the resource package is unpacked. */
    public static File resourceDir() {
        return new File(KGTools.getAppContext().getFilesDir(), RESOURCE_DIR);
    }
}
