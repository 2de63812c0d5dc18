/*
 * Stand-in for the PictureSelector picture picker library (an AAR not served as a plain jar): the
 * members the community page calls. It shows no gallery; it answers with the pictures it is given
 * (PictureSelector.givePictures), or cancels when given none.
 */
package com.luck.picture.lib;

import android.app.Activity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class PictureSelector {
    static final List<File> given = new ArrayList<>();

    public static PictureSelector create(Activity activity) {
        return new PictureSelector();
    }

    /** The pictures the "player" picks next: file paths, comma-separated. */
    public static void givePictures(String paths) {
        given.clear();
        for (String path : paths.split(",")) {
            if (!path.trim().isEmpty()) {
                given.add(new File(path.trim()));
            }
        }
    }

    public PictureSelectionModel openGallery(int mimeType) {
        return new PictureSelectionModel();
    }
}
