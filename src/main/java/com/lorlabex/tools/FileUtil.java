package com.lorlabex.tools;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Files of the SDK's views.
 */
public final class FileUtil {
    private FileUtil() {}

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
        String mime = ext == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.MIME_TYPE, mime == null ? "image/jpeg" : mime);
        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
        InputStream in = null;
        OutputStream out = null;
        try {
            Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) throw new IllegalStateException("album refused the picture");
            out = resolver.openOutputStream(uri);
            in = new FileInputStream(file);
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) out.write(buf, 0, len);
            callback.onSuccess();
        } catch (Exception e) {
            KGLog.w("FileUtil", "save to album failed", e);
            callback.onFail(e.getMessage());
        } finally {
            KGTools.closeIO(in, out);
        }
    }

    public interface FileWriteCallback {
        void onSuccess();

        void onFail(String msg);
    }
}
