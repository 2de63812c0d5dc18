package com.lorlabex.sdk_community;

import android.net.Uri;

import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The community server's API. uploadImage posts the pictures (Uri or File) as multipart parts
 * "images[]" to {baseUrl}/community/upload_image?api_key=&timestamp=&sign=md5(api_key:timestamp:api_secret)
 * and answers the URLs the server gives them ({"code":0,"data":{"urls":[...]}}), or null on failure.
 * It blocks: call it off the UI thread.
 */
public final class KGApi {
    private static String baseUrl = "";

    private KGApi() {}

    /** Takes the server from the module's config. */
    public static void initApi() {
        baseUrl = KGCommunity.Instance().getConfig().baseUrl;
    }

    public static void uploadImage(String apiKey, String apiSecret, List<Object> files, UploadCallback callback) {
        JSONArray urls = null;
        HttpURLConnection conn = null;
        try {
            String timestamp = String.valueOf(System.currentTimeMillis());
            String url = baseUrl + "/community/upload_image?api_key=" + URLEncoder.encode(String.valueOf(apiKey), "UTF-8")
                    + "&timestamp=" + timestamp + "&sign=" + KGTools.md5(apiKey + ":" + timestamp + ":" + apiSecret);
            String boundary = UUID.randomUUID().toString();
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(60000);
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            OutputStream out = conn.getOutputStream();
            int index = 0;
            for (Object file : files) {
                String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"images[]\"; filename=\"image" + (index++)
                        + extension(file) + "\"\r\nContent-Type: application/octet-stream\r\n\r\n";
                out.write(head.getBytes(StandardCharsets.UTF_8));
                InputStream in = file instanceof File ? new FileInputStream((File) file)
                        : KGTools.getAppContext().getContentResolver().openInputStream((Uri) file);
                try {
                    byte[] buf = new byte[8192];
                    int len;
                    while ((len = in.read(buf)) != -1) {
                        out.write(buf, 0, len);
                    }
                } finally {
                    KGTools.closeIO(in);
                }
                out.write("\r\n".getBytes(StandardCharsets.UTF_8));
            }
            out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            KGTools.closeIO(out);
            int code = conn.getResponseCode();
            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int len;
            while (in != null && (len = in.read(buf)) != -1) {
                body.write(buf, 0, len);
            }
            KGTools.closeIO(in);
            JSONObject response = new JSONObject(body.toString("UTF-8"));
            KGLog.i(KGCommunity._TAG, "[KGApi|uploadImage]==> ", code, " ", response);
            if (response.optInt("code", -1) == 0) {
                urls = response.getJSONObject("data").getJSONArray("urls");
            }
        } catch (Exception e) {
            KGLog.w(KGCommunity._TAG, "[KGApi|uploadImage]==> upload failed", e);
        } finally {
            if (conn != null) conn.disconnect();
        }
        callback.onResult(urls);
    }

    private static String extension(Object file) {
        String path = file instanceof File ? ((File) file).getName() : String.valueOf(((Uri) file).getLastPathSegment());
        int dot = path.lastIndexOf('.');
        return dot < 0 ? ".jpg" : path.substring(dot);
    }

    public interface UploadCallback {
        /** The uploaded pictures' URLs, or null when the upload failed. */
        void onResult(JSONArray urls);
    }
}
