/*
 * Stand-in for the PictureSelector picture picker library (an AAR not served as a plain jar): the
 * members the community page calls. It shows no gallery; it answers with the pictures it is given
 * (PictureSelector.givePictures), or cancels when given none.
 */
package com.luck.picture.lib;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.luck.picture.lib.engine.ImageEngine;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class PictureSelectionModel {
    private int maxSelectNum = 9;

    public PictureSelectionModel imageEngine(ImageEngine engine) {
        return this;
    }

    public PictureSelectionModel maxSelectNum(int maxSelectNum) {
        this.maxSelectNum = maxSelectNum;
        return this;
    }

    /** Answers on the main thread with the given pictures (at most maxSelectNum), then forgets them. */
    public void forResult(OnResultCallbackListener<LocalMedia> listener) {
        List<LocalMedia> picked = new ArrayList<>();
        for (File file : PictureSelector.given) {
            if (picked.size() < maxSelectNum && file.isFile()) {
                picked.add(new LocalMedia(Uri.fromFile(file).toString(), file.length()));
            }
        }
        PictureSelector.given.clear();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (picked.isEmpty()) {
                listener.onCancel();
            } else {
                listener.onResult(picked);
            }
        });
    }
}
