package com.lorlabex.tools;

import android.widget.ImageView;

/**
 * Loads a picture of the app's assets into an ImageView (through imgloader.ImgLoader).
 */
public final class ImgLoader {
    private ImgLoader() {
    }

    public static void loadAsset(String assetName, ImageView imageView) {
        com.lorlabex.tools.imgloader.ImgLoader.load("android_asset://" + assetName).into(imageView);
    }
}
