/*
 * Stand-in for the PictureSelector picture picker library (an AAR not served as a plain jar): the
 * members the community page calls. It shows no gallery; it answers with the pictures it is given
 * (PictureSelector.givePictures), or cancels when given none.
 */
package com.luck.picture.lib.config;

public final class PictureMimeType {
    private PictureMimeType() {}

    public static int ofImage() {
        return 1;
    }
}
