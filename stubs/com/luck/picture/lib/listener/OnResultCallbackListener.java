/*
 * Stand-in for the PictureSelector picture picker library (an AAR not served as a plain jar): the
 * members the community page calls. It shows no gallery; it answers with the pictures it is given
 * (PictureSelector.givePictures), or cancels when given none.
 */
package com.luck.picture.lib.listener;

import java.util.List;

public interface OnResultCallbackListener<T> {
    void onResult(List<T> result);

    void onCancel();
}
