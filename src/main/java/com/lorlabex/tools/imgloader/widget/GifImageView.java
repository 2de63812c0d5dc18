package com.lorlabex.tools.imgloader.widget;

import android.content.Context;
import android.widget.ImageView;

/**
 * Target of ImgLoader...asGif(): an ImageView that shows the picture's first frame.
 */
public class GifImageView extends ImageView {
    public GifImageView(Context context) {
        super(context);
    }
}
