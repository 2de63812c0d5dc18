/*
 * Holds the privacy server address and the game's identity that ApiManager builds its request URLs
 * from; KGPrivacy.initWithConfig builds it, then sets pkgChannel through setPkgChannel.
 */
package com.lorlabex.privacy;

/**
 * Where and for whom the privacy configs are requested.
 */
public class KGConfig {
    public final String baseUrl;
    public final String gameId;
    public final String fpid;
    public final String language;
    public String pkgChannel;

    public KGConfig(String baseUrl, String gameId, String fpid, String language) {
        this.baseUrl = baseUrl;
        this.gameId = gameId;
        this.fpid = fpid;
        this.language = language;
    }

    public void setPkgChannel(String pkgChannel) {
        this.pkgChannel = pkgChannel;
    }
}
