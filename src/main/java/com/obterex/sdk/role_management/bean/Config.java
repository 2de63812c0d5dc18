/*
 * Holds the role manager's server address, app id and secret, API key and IV, and language. Each
 * setter returns the same instance, so the setters can be chained.
 */
package com.obterex.sdk.role_management.bean;

import java.nio.charset.StandardCharsets;

/**
 * The role manager's server and keys (from the fpUserCenter config).
 */
public class Config {
    private String serverUrl;
    private String appId;
    private String appSecret;
    private String apiKey;
    private String apiIv;
    private String lang;

    public Config setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
        return this;
    }

    public Config setAppId(String appId) {
        this.appId = appId;
        return this;
    }

    public Config setAppSecret(String appSecret) {
        this.appSecret = appSecret;
        return this;
    }

    public Config setApiKey(String apiKey) {
        this.apiKey = apiKey;
        return this;
    }

    public Config setApiIv(String apiIv) {
        this.apiIv = apiIv;
        return this;
    }

    public Config setLang(String lang) {
        this.lang = lang;
        return this;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public String getApiKey() {
        return apiKey;
    }

    /**
     * Converts the IV to its UTF-8 bytes on each call and returns an empty array instead of null
     * when no IV was set, so callers always get an array. For example, an IV of "abc" gives three
     * bytes.
     */
    public byte[] getApiIvBytes() {
        return apiIv == null ? new byte[0] : apiIv.getBytes(StandardCharsets.UTF_8);
    }

    public String getLang() {
        return lang;
    }
}
