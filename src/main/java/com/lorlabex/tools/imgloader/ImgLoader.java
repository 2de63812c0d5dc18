package com.lorlabex.tools.imgloader;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import java.io.InputStream;

public class ImgLoader {
    private final String uri;

    private ImgLoader(String uri) {
        this.uri = uri;
    }

    /** android_asset://dir/file.png is an asset. */
    public static ImgLoader load(String uri) {
        return new ImgLoader(uri);
    }

    /** An ImageView gets the image, any other view gets it as its background. */
    public void into(View view) {
        try (InputStream in = view.getContext().getAssets().open(uri.substring("android_asset://".length()))) {
            Drawable drawable = Drawable.createFromStream(in, uri);
            if (view instanceof ImageView) ((ImageView) view).setImageDrawable(drawable);
            else view.setBackground(drawable);
        } catch (Exception e) {
            com.lorlabex.tools.KGLog.e("[sdk-log]", "[ImgLoader]==> load failed: " + uri, e);
        }
    }
}
