/*
 * Provides the file helpers of the SDK's views: locating and creating app-private, external and
 * DCIM directories, writing bitmaps as PNG, deleting, and publishing pictures to the gallery
 * either by a media scan or by copying into MediaStore. The directory helpers log instead of
 * throwing when creation fails, while createFile and saveBitmap2File throw IOException.
 * saveImageToSystemAlbum reports its result only through its callback.
 */
package com.lorlabex.tools;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Files of the SDK's views.
 */
public final class FileUtil {
    private FileUtil() {}

    /** A new picture file name: kg_<time>.png. */
    public static String buildPictureName() {
        // Names differ between calls made in different milliseconds; two calls within the same
        // millisecond get the same name.
        return "kg_" + System.currentTimeMillis() + ".png";
    }

    private static File dir(File parent, String name) {
        File dir = new File(parent, name);
        // A failed mkdirs is only logged and the File is still returned, so callers may get a
        // directory that does not exist.
        if (!dir.exists() && !dir.mkdirs()) KGLog.w("FileUtil", "mkdirs failed: ", dir);
        return dir;
    }

    public static File getFilesCacheDir(Context context, String name) {
        return dir(context.getCacheDir(), name);
    }

    public static File getAppFilesDir(Context context, String name) {
        return dir(context.getFilesDir(), name);
    }

    /** The app's directory on the external storage, or null when there is none. */
    public static File getSdCardDir(Context context, String name) {
        // getExternalFilesDir creates the directory itself, so the dir helper is not needed here.
        return context.getExternalFilesDir(name);
    }

    public static File getSystemDcim() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
    }

    public static void createFile(File file) throws IOException {
        File parent = file.getParentFile();
        // Parent directories come first, since createNewFile fails without them; an existing file
        // is left as it is, not truncated.
        if (parent != null && !parent.exists() && !parent.mkdirs()) throw new IOException("mkdirs failed: " + parent);
        if (!file.exists() && !file.createNewFile()) throw new IOException("create failed: " + file);
    }

    /** Writes the bitmap as PNG. */
    public static void saveBitmap2File(Bitmap bitmap, File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect; a false from compress becomes
            // an IOException, and try-with-resources closes the stream either way.
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) throw new IOException("compress failed: " + file);
        }
    }

    public static boolean isExistsFile(File file) {
        // False for null and for a directory.
        return file != null && file.isFile();
    }

    /** Lets the media scanner add the file to the gallery; the client hears when it is done. */
    public static void scanFileToSystemDcim(Context context, File file, MediaScannerConnection.MediaScannerConnectionClient client) {
        MediaScannerConnection.scanFile(context, new String[]{file.getPath()}, null, client);
    }

    public static void delete(File file) {
        if (file != null && file.exists() && !file.delete()) {
            KGLog.w("FileUtil", "delete failed: ", file);
        }
    }

    /** Copies a picture into the system album (Pictures), through MediaStore. */
    public static void saveImageToSystemAlbum(File file, FileWriteCallback callback) {
        ContentResolver resolver = KGTools.getAppContext().getContentResolver();
        String name = file.getName();
        String ext = MimeTypeMap.getFileExtensionFromUrl(name);
        // getFileExtensionFromUrl answers "" when it finds no extension, which gets a null type
        // here and so the image/jpeg fallback below.
        String mime = ext == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.MIME_TYPE, mime == null ? "image/jpeg" : mime);
        // RELATIVE_PATH is a MediaStore column of Android 10 (API 29) and later.
        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
        InputStream in = null;
        OutputStream out = null;
        try {
            Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            // A null insert is turned into an exception so it takes the same onFail path as I/O
            // errors.
            if (uri == null) throw new IllegalStateException("album refused the picture");
            out = resolver.openOutputStream(uri);
            in = new FileInputStream(file);
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) out.write(buf, 0, len);
            // onSuccess runs inside the try, so an exception thrown by the callback itself is
            // caught and reported through onFail as well.
            callback.onSuccess();
        } catch (Exception e) {
            KGLog.w("FileUtil", "save to album failed", e);
            callback.onFail(e.getMessage());
        } finally {
            KGTools.closeIO(in, out);
        }
    }

    /**
     * Results of saveImageToSystemAlbum; onFail gets the exception's message, which may be null.
     */
    public interface FileWriteCallback {
        void onSuccess();

        void onFail(String msg);
    }
}
