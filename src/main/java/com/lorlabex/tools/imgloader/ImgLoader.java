/*
 * Loads pictures from assets, files or http(s) URLs and puts them on views, or copies them to a
 * file. A Request's setters only record options. into first looks in the shared memory cache, then
 * shows any placeholder at once. It then decodes on a worker thread through open and decode,
 * falling back to the error uri, and caches the result before posting it to the UI handler. asFile
 * switches to a FileRequest, which copies the raw bytes into the app's cache directory and reports
 * through the same handler.
 */
package com.lorlabex.tools.imgloader;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.ThreadUtil;
import com.lorlabex.tools.imgloader.transgorm.TransformTo9Patch;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Loads pictures into views: {@code ImgLoader.load(uri)...into(view)}. A uri is
 * "android_asset://dir/name.png" (an asset), "file://..." or an absolute path, or an http(s)
 * URL. Pictures are decoded on a worker thread and kept in a memory cache; an ImageView gets the
 * picture as its drawable, any other view as its background.
 */
public final class ImgLoader {
    /**
     * One cache shared by every Request; getCache exposes it so callers can empty it.
     */
    private static final Cache CACHE = new Cache();

    private ImgLoader() {
    }

    public static Request load(String uri) {
        return new Request(uri);
    }

    public static Cache getCache() {
        return CACHE;
    }

    public static final class Cache {
        /**
         * Capacity is counted in bytes because sizeOf returns each bitmap's byte count: 32 MiB in
         * all, so an 800x600 ARGB_8888 bitmap (1,920,000 bytes) takes under 6% of it.
         */
        private final LruCache<String, Bitmap> memory = new LruCache<String, Bitmap>(32 * 1024 * 1024) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };

        /**
         * Drops every entry, so the next into for any key decodes again.
         */
        public void clearAllMemoryCache() {
            memory.evictAll();
        }
    }

    /** Hears the picture saved as a file, or the failure (file null). */
    public interface FileCallback {
        void onResult(File file, Exception e);
    }

    public static final class Request {
        private final String uri;
        /**
         * customKey replaces the uri in the cache key; placeholder and error are uris read by the
         * same rules as the main uri.
         */
        private String customKey, placeholder, error;
        /**
         * Zero means no down-sampling, since decode samples only when both are positive; both
         * values also go into the cache key.
         */
        private int width, height;
        private boolean skipMemoryCache;
        private TransformTo9Patch transform;

        Request(String uri) {
            this.uri = uri;
        }

        public Request setCustomKey(String key) {
            customKey = key;
            return this;
        }

        public Request placeholder(String uri) {
            placeholder = uri;
            return this;
        }

        public Request error(String uri) {
            error = uri;
            return this;
        }

        public Request size(int size) {
            return size(size, size);
        }

        public Request size(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Request skipMemoryCache() {
            skipMemoryCache = true;
            return this;
        }

        public Request transformDrawable(TransformTo9Patch transform) {
            this.transform = transform;
            return this;
        }

        /**
         * asDrawable, asBitmap and asGif all return this request unchanged, and into shows the
         * result as a drawable whichever was called.
         */
        public Request asDrawable() {
            return this;
        }

        public Request asBitmap() {
            return this;
        }

        public Request asGif() {
            return this;
        }

        /**
         * The FileRequest keeps only the uri; key, size, placeholder, error and transform set on
         * this request are not carried over.
         */
        public FileRequest asFile() {
            return new FileRequest(uri);
        }

        public void into(final View view) {
            if (view == null) return;
            final Context context = view.getContext();
            final String key = (customKey != null ? customKey : uri) + "@" + width + "x" + height;
            // skipMemoryCache both skips this lookup and stops the store after decoding.
            Bitmap cached = skipMemoryCache ? null : CACHE.memory.get(key);
            if (cached != null) {
                show(view, cached);
                return;
            }
            // The placeholder is decoded on the calling thread at the same size and is never
            // cached.
            if (placeholder != null) {
                Bitmap holder = decode(context, placeholder, width, height);
                if (holder != null) show(view, holder);
            }
            ThreadUtil.start(new Runnable() {
                @Override
                public void run() {
                    Bitmap bitmap = decode(context, uri, width, height);
                    // The error uri is tried only when the main one gives null; if both fail the
                    // view keeps whatever it already shows.
                    if (bitmap == null && error != null) bitmap = decode(context, error, width, height);
                    if (bitmap == null) return;
                    // Stored before the post, so another into for the same key finds it even
                    // before this one is shown.
                    if (!skipMemoryCache) CACHE.memory.put(key, bitmap);
                    final Bitmap result = bitmap;
                    // The view is touched only inside the runnable posted to ThreadUtil's UI
                    // handler, never on the worker thread.
                    ThreadUtil.UIHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            show(view, result);
                        }
                    });
                }
            });
        }

        private void show(View view, Bitmap bitmap) {
            Resources res = view.getResources();
            // Each call wraps the bitmap in a new drawable; with a transform the bitmap becomes a
            // nine-patch, otherwise a plain BitmapDrawable.
            Drawable drawable = transform == null ? new BitmapDrawable(res, bitmap) : ninePatch(res, bitmap);
            if (view instanceof ImageView) ((ImageView) view).setImageDrawable(drawable);
            else view.setBackground(drawable);
        }

        private Drawable ninePatch(Resources res, Bitmap bitmap) {
            int[] xDivs = transform.getDivX(bitmap.getWidth());
            int[] yDivs = transform.getDivY(bitmap.getHeight());
            // The nine-patch chunk: header, the stretch bands, then one "no colour" per region.
            int colors = (xDivs.length + 1) * (yDivs.length + 1);
            // The size is the 32-byte header plus one int per div and per region. With two x divs
            // and two y divs there are 3 x 3 = 9 regions, so 32 + 4 * (2 + 2 + 9) = 84 bytes, in
            // native byte order.
            ByteBuffer chunk = ByteBuffer.allocate(32 + 4 * (xDivs.length + yDivs.length + colors)).order(ByteOrder.nativeOrder());
            chunk.put((byte) 1).put((byte) xDivs.length).put((byte) yDivs.length).put((byte) colors);
            // Seven zero ints fill the rest of the header after the four count bytes (4 + 28 =
            // 32), so the divs start at offset 32.
            chunk.putInt(0).putInt(0).putInt(0).putInt(0).putInt(0).putInt(0).putInt(0);
            for (int x : xDivs) chunk.putInt(x);
            for (int y : yDivs) chunk.putInt(y);
            for (int i = 0; i < colors; i++) chunk.putInt(1);
            byte[] bytes = chunk.array();
            // If the platform rejects the chunk, the picture is shown unstretched instead.
            if (!NinePatch.isNinePatchChunk(bytes)) return new BitmapDrawable(res, bitmap);
            // An empty Rect gives the drawable no padding.
            return new NinePatchDrawable(res, bitmap, bytes, new Rect(), null);
        }
    }

    public static final class FileRequest {
        private final String uri;

        FileRequest(String uri) {
            this.uri = uri;
        }

        /** Saves the picture into the app's cache and hands the file on the main thread. */
        public void into(final FileCallback callback) {
            // The context comes from KGTools because a file request has no view to take it from.
            final Context context = com.lorlabex.tools.KGTools.getAppContext();
            ThreadUtil.start(new Runnable() {
                @Override
                public void run() {
                    File file = null;
                    Exception error = null;
                    try (InputStream in = open(context, uri)) {
                        // The name depends only on the uri's hash, so the same uri always maps to
                        // the same file and a later request writes over it.
                        file = new File(context.getCacheDir(), "img_" + Integer.toHexString(uri.hashCode()));
                        try (FileOutputStream out = new FileOutputStream(file)) {
                            in.transferTo(out);
                        }
                    } catch (Exception e) {
                        // On any failure the callback gets no file, even when part of one was
                        // written.
                        file = null;
                        error = e;
                    }
                    final File result = file;
                    final Exception failure = error;
                    ThreadUtil.UIHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            // Exactly one of result and failure is non-null.
                            callback.onResult(result, failure);
                        }
                    });
                }
            });
        }
    }

    static InputStream open(Context context, String uri) throws Exception {
        if (uri.startsWith("android_asset://")) return context.getAssets().open(uri.substring("android_asset://".length()));
        if (uri.startsWith("file://")) return new FileInputStream(uri.substring("file://".length()));
        if (uri.startsWith("/")) return new FileInputStream(uri);
        HttpURLConnection conn = (HttpURLConnection) new URL(uri).openConnection();
        // Connecting and each read may take 15 seconds before a timeout exception, which the
        // callers catch.
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        return conn.getInputStream();
    }

    /** The picture, sampled down to about the wanted size, or null when it cannot be read. */
    static Bitmap decode(Context context, String uri, int width, int height) {
        // A missing uri gives null without a log entry.
        if (uri == null || uri.isEmpty()) return null;
        try {
            byte[] bytes;
            try (InputStream in = open(context, uri)) {
                // The whole picture is read into memory once, because the bounds pass and the
                // decode pass both need it and a stream cannot be read twice.
                bytes = in.readAllBytes();
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            if (width > 0 && height > 0) {
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                // The sample doubles while the halved picture still covers the wanted size. For
                // 1000x800 and 200x200: at 2 it is 500x400, at 4 it is 250x200, and at 8 the width
                // of 125 is too small, so the sample is 4 and the result 250x200.
                int sample = 1;
                while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) sample *= 2;
                // Fresh options, so inJustDecodeBounds is off for the real decode.
                options = new BitmapFactory.Options();
                options.inSampleSize = sample;
            }
            // Gives null for bytes BitmapFactory cannot read, and the full-size picture when no
            // size was asked for.
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        } catch (Exception e) {
            // Every failure is logged and turned into null, so callers test for null rather than
            // catch.
            KGLog.w("[sdk-log]", "[ImgLoader]==> load failed: " + uri, e);
            return null;
        }
    }
}
