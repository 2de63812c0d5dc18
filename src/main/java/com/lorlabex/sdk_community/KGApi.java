package com.lorlabex.sdk_community;

import android.net.Uri;

import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.http.KGRequest;
import com.lorlabex.tools.http.KGRequestBody;
import com.lorlabex.tools.http.KGResponse;

import java.io.File;
import java.net.URLEncoder;
import java.util.List;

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
        try {
            String timestamp = String.valueOf(System.currentTimeMillis());
            String url = baseUrl + "/community/upload_image?api_key=" + URLEncoder.encode(String.valueOf(apiKey), "UTF-8")
                    + "&timestamp=" + timestamp + "&sign=" + KGTools.md5(apiKey + ":" + timestamp + ":" + apiSecret);
            KGRequestBody body = new KGRequestBody();
            int index = 0;
            for (Object file : files) {
                body.addFile("images[]", "image" + (index++) + extension(file), file);
            }
            KGResponse response = new KGRequest().url(url).body(body).timeout(60000).execute();
            KGLog.i(KGCommunity._TAG, "[KGApi|uploadImage]==> ", response);
            JSONObject json = new JSONObject(response.string());
            if (json.optInt("code", -1) == 0) {
                urls = json.getJSONObject("data").getJSONArray("urls");
            }
        } catch (Exception e) {
            KGLog.w(KGCommunity._TAG, "[KGApi|uploadImage]==> upload failed", e);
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
