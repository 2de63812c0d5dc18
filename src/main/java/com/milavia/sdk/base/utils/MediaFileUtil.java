/*
 * Maps a path's extension to a MIME type through the platform's MimeTypeMap, falling back to
 * application/octet-stream. Images and videos are told apart by the type's prefix.
 */
package com.milavia.sdk.base.utils;

import android.webkit.MimeTypeMap;

/**
 * MIME type of a file, from its extension.
 */
public final class MediaFileUtil {
    private MediaFileUtil() {}

    public static String getFileMineType(String path) {
        // Spaces become underscores before the extension is taken, and a null path reads as empty,
        // which ends in the fallback type.
        String ext = MimeTypeMap.getFileExtensionFromUrl(path == null ? "" : path.replace(' ', '_'));
        String type = ext == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
        return type == null ? "application/octet-stream" : type;
    }

    public static boolean isImageFileType(String path) {
        return getFileMineType(path).startsWith("image/");
    }

    public static boolean isVideoFileType(String path) {
        return getFileMineType(path).startsWith("video/");
    }
}
