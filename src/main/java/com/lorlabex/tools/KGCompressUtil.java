package com.lorlabex.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shrinks pictures to a size limit.
 */
public final class KGCompressUtil {
    private KGCompressUtil() {}

    /**
     * Re-encodes the picture as JPEG, lowering the quality (then the size) until it fits maxBytes;
     * answers a temporary file in the app's cache, which the caller deletes.
     */
    public static File compressQuality(InputStream in, long maxBytes) throws IOException {
        Bitmap bitmap = BitmapFactory.decodeStream(in);
        if (bitmap == null) throw new IOException("not a picture");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 90;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        while (out.size() > maxBytes) {
            out.reset();
            if (quality > 10) {
                quality -= 10;
            } else {
                bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() / 2), Math.max(1, bitmap.getHeight() / 2), true);
            }
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        File file = File.createTempFile("kg_compress_", ".jpg", KGTools.getAppContext().getCacheDir());
        FileOutputStream fos = new FileOutputStream(file);
        try {
            out.writeTo(fos);
        } finally {
            KGTools.closeIO(fos);
        }
        return file;
    }
}
