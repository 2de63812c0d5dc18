package com.lorlabex.privacy.net;

import com.lorlabex.privacy.KGConfig;
import com.lorlabex.privacy.KGPrivacy;
import com.lorlabex.tools.http.Callback;
import com.lorlabex.tools.http.KGRequest;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * The privacy server: the CN config, the global config and the documents, per game and language.
 */
public class ApiManager {

    /** The CN config of the game in KGPrivacy's config: {"code":0,"ret":{version,timestamp,content,privacy[]}}. */
    public static void updateCnPrivacy(Callback callback) {
        KGConfig config = KGPrivacy.getInstance().mConfig;
        new KGRequest().url(config.baseUrl + "/privacy/cn?" + query("game_id", config.gameId, "lang", config.language,
                "pkg_channel", config.pkgChannel)).callback(callback).start();
    }

    /** The global config: {"code":0,"ret":{version,content,privacy[],pop_*,confirm_*}}. */
    public static void getGlobalPrivacy(String baseUrl, String gameId, String language, String pkgChannel, String version, Callback callback) {
        new KGRequest().url(baseUrl + "/privacy/global?" + query("game_id", gameId, "lang", language,
                "pkg_channel", pkgChannel, "version", version)).callback(callback).start();
    }

    /** The page of the document named by key (a key of Constant) for the game and language. */
    public static String getDocumentUrl(String key) {
        KGConfig config = KGPrivacy.getInstance().mConfig;
        return config.baseUrl + "/privacy/document?" + query("game_id", config.gameId, "lang", config.language, "key", key);
    }

    private static String query(String... pairs) {
        StringBuilder query = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            if (i > 0) query.append('&');
            query.append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1] == null ? "" : pairs[i + 1], StandardCharsets.UTF_8));
        }
        return query.toString();
    }
}
