package com.lorlabex.giftstore.utils;

import com.lorlabex.tools.imgloader.ImgLoader;

/**
 * Loads a picture of the store data by its image key.
 */
public final class GiftImgLoader {
    private GiftImgLoader() {
    }

    public static ImgLoader.Request load(String key) {
        return ImgLoader.load(ImgToUrl.keyToUrl(key)).setCustomKey(key);
    }
}
