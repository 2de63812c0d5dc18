/*
 * Runs each FunRequest on a shared cached thread pool. execute opens an HttpURLConnection, writes
 * a POST body when there is one, reads the whole answer into memory and returns a FunResponse,
 * using code -1 when any exception occurs. send passes that response through the request's
 * interceptor, if any, then calls onResponse for codes 200–299 and onFailure for anything else, on
 * the main thread or on the worker thread.
 */
package com.milavia.sdk.base.http.helper;

import android.os.Handler;
import android.os.Looper;

import com.milavia.sdk.base.exceptions.FunHttpException;
import com.milavia.sdk.base.http.FunRequest;
import com.milavia.sdk.base.http.FunResponse;
import com.milavia.sdk.base.http.interfaces.FunCallback;
import com.milavia.sdk.base.http.interfaces.IFunResponseBody;
import com.milavia.sdk.base.log.FunLog;
import com.milavia.sdk.base.utils.FunIOUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends FunRequests on worker threads. A 2xx answer goes to onResponse, anything else (or no
 * answer, code -1) to onFailure; the request's interceptor sees the response first.
 */
public final class FunHttpHelper {
    /**
     * A cached pool makes threads as needed and reuses idle ones, so concurrent sends do not queue
     * behind each other.
     */
    private static final ExecutorService WORKERS = Executors.newCachedThreadPool();

    private FunHttpHelper() {}

    public static void send(FunRequest request, FunCallback callback) {
        WORKERS.execute(() -> {
            FunResponse response = execute(request);
            // The interceptor runs on the worker thread before delivery, so its work stays off the
            // UI thread.
            if (request.interceptor() != null) {
                response = request.interceptor().handleResponse(response);
            }
            final FunResponse result = response;
            Runnable deliver = () -> {
                // Checks the possibly replaced response: a 304, or a -1 from a failed connection,
                // both go to onFailure carrying that code and message.
                if (result.httpCode() >= 200 && result.httpCode() < 300) {
                    callback.onResponse(result);
                } else {
                    callback.onFailure(new FunHttpException(result.httpCode(), result.msg()));
                }
            };
            // Posting to the main looper lets callbacks touch views; without toUIThread the
            // callback runs on the pool thread.
            if (request.isToUIThread()) {
                new Handler(Looper.getMainLooper()).post(deliver);
            } else {
                deliver.run();
            }
        });
    }

    private static FunResponse execute(FunRequest request) {
        FunResponse.Builder builder = new FunResponse.Builder().request(request);
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(request.url()).openConnection();
            conn.setConnectTimeout(request.timeout());
            conn.setReadTimeout(request.timeout());
            // Headers are set before the body, so the Content-Type set below replaces any header
            // with the same name.
            for (Map.Entry<String, String> header : request.headers().entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
            if (request.body() != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", request.body().contentType());
                OutputStream out = conn.getOutputStream();
                try {
                    request.body().writeTo(out);
                } finally {
                    FunIOUtil.close(out);
                    request.body().close();
                }
            }
            int code = conn.getResponseCode();
            // HttpURLConnection throws from getInputStream on 4xx/5xx, so those codes read the
            // error stream instead, which is null when the server sent no body.
            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buf = new byte[4096];
                int len;
                while ((len = in.read(buf)) != -1) {
                    bytes.write(buf, 0, len);
                }
                FunIOUtil.close(in);
            }
            // For example, a 404 with a text body becomes code 404, the server's reason message
            // and those bytes; this buffered copy remains usable after disconnect.
            return builder.httpCode(code).msg(conn.getResponseMessage())
                    .body(new BytesBody(bytes.toByteArray(), conn.getContentType())).build();
        } catch (Exception e) {
            FunLog.w("[FunHttpHelper] {0} failed: {1}", request.url(), String.valueOf(e));
            // Any exception, such as a malformed URL or a timeout, becomes code -1 with no body,
            // so bodyJson later gives an empty object.
            return builder.httpCode(-1).msg(String.valueOf(e.getMessage())).build();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * In-memory body over the fully read bytes; close has nothing to release, and bytes returns
     * the same array every time.
     */
    private static final class BytesBody implements IFunResponseBody {
        private final byte[] bytes;
        private final String contentType;

        BytesBody(byte[] bytes, String contentType) {
            this.bytes = bytes;
            this.contentType = contentType;
        }

        @Override
        public long contentLength() {
            return bytes.length;
        }

        @Override
        public String contentType() {
            return contentType;
        }

        @Override
        public String string() {
            return new String(bytes, FunIOUtil.UTF8_CHARSET);
        }

        @Override
        public byte[] bytes() {
            return bytes;
        }

        @Override
        public InputStream byteStream() {
            return new ByteArrayInputStream(bytes);
        }

        @Override
        public void close() {
        }
    }
}
