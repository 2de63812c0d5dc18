/*
 * Abstract HTTP request body with static factories for JSON, plain-text, gzip-compressed and
 * multipart file payloads. contentType and contentLength describe the payload, and writeTo streams
 * it into the given output stream. close does nothing unless a subclass overrides it. The JSON and
 * text bodies encode to UTF-8 once and reuse those bytes for both length and write. The gzip and
 * multipart bodies stream their data and report length 0. Each factory checks its argument for
 * null through FunChecker.
 */
package com.milavia.sdk.base.http;

import com.milavia.sdk.base.log.FunLog;
import com.milavia.sdk.base.utils.FunChecker;
import com.milavia.sdk.base.utils.FunIOUtil;
import com.milavia.sdk.base.utils.MediaFileUtil;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

public abstract class FunRequestBody implements Closeable {

    /**
     * FunLog pattern with two placeholders: {0} takes the body tag and {1} the full payload, which
     * the JSON and text bodies log before writing.
     */
    protected static final String LOG_FORMAT = "{0}: ***************\n----->\n {1} \n<-----";

    public abstract String contentType();

    public abstract long contentLength();

    public abstract void writeTo(OutputStream os) throws IOException;

    @Override
    public void close() {

    }

    public static FunRequestBody createJsonBody(final String json) {
        FunChecker.checkNotNull(json, "[FunRequestBody|createJsonBody] json is null");
        return new FunRequestBody() {

            // UTF-8 bytes of json, filled by whichever of contentLength or writeTo runs first, so
            // the reported length always matches the bytes written.
            private byte[] bytes;

            @Override
            public long contentLength() {
                // The length counts bytes, not chars: "é" is one char but two UTF-8 bytes, so the
                // length is 2.
                if (bytes == null) {
                    bytes = json.getBytes(FunIOUtil.UTF8_CHARSET);
                }
                return bytes.length;
            }

            @Override
            public void writeTo(OutputStream outputStream) throws IOException {
                FunLog.d(LOG_FORMAT, "[FunRequestBody] Json", json);
                if (bytes == null) {
                    bytes = json.getBytes(FunIOUtil.UTF8_CHARSET);
                }
                outputStream.write(bytes);
                outputStream.flush();
            }

            @Override
            public String toString() {
                // The full json is embedded, so printing this body prints its payload.
                return "JsonBody{json=" + json + ", contentType=" + contentType() + '}';
            }

            @Override
            public String contentType() {
                return "application/json; charset=utf-8";
            }
        };
    }

    public static FunRequestBody createGzipBody(final String input) {
        FunChecker.checkNotNull(input, "[FunRequestBody|createGzipBody] input is null");
        return new FunRequestBody() {
            @Override
            public void writeTo(OutputStream outputStream) throws IOException {
                // flush alone does not end a gzip stream; the trailer is written only when the
                // stream is finished or closed, which is left to FunIOUtil.close after the write.
                GZIPOutputStream gos = new GZIPOutputStream(outputStream);
                gos.write(input.getBytes(FunIOUtil.UTF8_CHARSET));
                gos.flush();
                FunIOUtil.close(gos);
            }

            @Override
            public long contentLength() {
                // The compressed size is known only after writing, so no length is given.
                return 0;
            }

            @Override
            public String contentType() {
                return "text/plain; charset=UTF-8";
            }
        };
    }

    /**
     * Same as the String overload, but the bytes are compressed as given, with no charset
     * conversion.
     */
    public static FunRequestBody createGzipBody(final byte[] bytes) {
        FunChecker.checkNotNull(bytes, "[FunRequestBody|createGzipBody] bytes is null");
        return new FunRequestBody() {
            @Override
            public void writeTo(OutputStream outputStream) throws IOException {
                GZIPOutputStream gos = new GZIPOutputStream(outputStream);
                gos.write(bytes);
                gos.flush();
                FunIOUtil.close(gos);
            }

            @Override
            public long contentLength() {
                return 0;
            }

            @Override
            public String contentType() {
                return "text/plain; charset=UTF-8";
            }
        };
    }

    public static FunRequestBody createFileBody(final List<File> filePath) {
        // A random UUID per body is the multipart boundary, shared by contentType and every
        // delimiter that writeTo writes.
        final String BDD_BOUNDARY = UUID.randomUUID().toString();
        FunChecker.checkNotNull(filePath, "[FunRequestBody|createFileBody] filePath is null");
        return new FunRequestBody() {
            @Override
            public String contentType() {
                return "multipart/form-data;charset=UTF-8;boundary=" + BDD_BOUNDARY;
            }

            @Override
            public void writeTo(OutputStream outputStream) throws IOException {
                // 结尾换行
                byte[] end_data = ("\r\n").getBytes();
                // One builder is cleared and reused to hold each file's part headers.
                StringBuilder sb = new StringBuilder(1024);
                int size = filePath.size();
                for (int i = 0; i < size; i++) {
                    File uploadFile = filePath.get(i);
                    sb.setLength(0);
                    sb.append("--");
                    sb.append(BDD_BOUNDARY);
                    sb.append("\r\n");
                    sb.append("Content-Disposition: form-data; name=\"");
                    // Every file is sent under the same field name, "files[]".
                    sb.append("files[]");
                    sb.append("\"");
                    sb.append("; filename=\"");
                    sb.append(uploadFile.getName());
                    sb.append('"');
                    sb.append("\r\n");
                    sb.append("Content-Type: ");
                    // Image and video files get their MIME type from MediaFileUtil; any other file
                    // is sent as application/octet-stream.
                    if (MediaFileUtil.isImageFileType(uploadFile.getPath()) || MediaFileUtil.isVideoFileType(uploadFile.getPath())) {
                        sb.append(MediaFileUtil.getFileMineType(uploadFile.getPath()));
                        sb.append("; charset=");
                    } else {
                        sb.append("application/octet-stream; charset=");
                    }
                    sb.append("UTF-8");
                    sb.append("\r\n");
                    sb.append("\r\n");
                    FunLog.d("createFileBody", "sb:" + sb.toString());
                    FunLog.d("createFileBody", "file path:" + uploadFile.getAbsolutePath());
                    // getBytes() with no argument encodes the part headers in the platform default
                    // charset.
                    outputStream.write(sb.toString().getBytes());
                    // The file is copied in 1024-byte chunks, and the trailing CRLF ends its
                    // content before the next boundary. The stream is closed even if a read or
                    // write fails.
                    FileInputStream is = new FileInputStream(uploadFile);
                    try {
                        byte[] bytes = new byte[1024];
                        int len;
                        while ((len = is.read(bytes)) != -1) {
                            outputStream.write(bytes, 0, len);
                        }
                        outputStream.write(end_data);
                    } finally {
                        FunIOUtil.close(is);
                    }
                }
                //定义最后数据分隔线
                byte[] end_file_data = ("--" + BDD_BOUNDARY + "--\r\n").getBytes();
                // For boundary b this writes "--b--\r\n"; with an empty list, it is the only line
                // written.
                outputStream.write(end_file_data);
                outputStream.flush();
            }

            @Override
            public long contentLength() {
                return 0;
            }
        };
    }

    /**
     * Same caching scheme as the JSON body, differing only in log tag, toString label and
     * text/plain content type.
     */
    public static FunRequestBody createTextBody(final String text) {
        FunChecker.checkNotNull(text, "[FunRequestBody|createTextBody] text is null");
        return new FunRequestBody() {

            private byte[] bytes;

            @Override
            public long contentLength() {
                if (bytes == null) {
                    bytes = text.getBytes(FunIOUtil.UTF8_CHARSET);
                }
                return bytes.length;
            }

            @Override
            public void writeTo(OutputStream outputStream) throws IOException {
                FunLog.d(LOG_FORMAT, "[FunRequestBody] text", text);
                if (bytes == null) {
                    bytes = text.getBytes(FunIOUtil.UTF8_CHARSET);
                }
                outputStream.write(bytes);
                outputStream.flush();
            }

            @Override
            public String toString() {
                return "TextBody{text=" + text + ", contentType=" + contentType() + '}';
            }

            @Override
            public String contentType() {
                return "text/plain; charset=utf-8";
            }
        };
    }
}
