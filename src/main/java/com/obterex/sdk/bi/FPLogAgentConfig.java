package com.obterex.sdk.bi;

/**
 * Settings of FunLogAgent: the log server (url, app id, app key), how many events it keeps
 * (maxSize), how many it sends at once (reportSize), how often it sends (reportTime, ms) and how
 * often it sends a heartbeat while the game is in front (heartbeatInterval, ms).
 */
public class FPLogAgentConfig {
    String appId;
    String appKey;
    String url;
    String pkgChannel;
    int maxSize = 5000;
    int heartbeatInterval = 60000;
    int reportSize = 50;
    int reportTime = 5000;

    public void setLogAgentAppId(String appId) {
        this.appId = appId;
    }

    public void setLogAgentAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setLogAgentUrl(String url) {
        this.url = url;
    }

    public void setLogAgentMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    public void setLogAgentHeartbeatInterval(int heartbeatInterval) {
        this.heartbeatInterval = heartbeatInterval;
    }

    public void setLogAgentReportSize(int reportSize) {
        this.reportSize = reportSize;
    }

    public void setLogAgentReportTime(int reportTime) {
        this.reportTime = reportTime;
    }

    public void setPkgChannel(String pkgChannel) {
        this.pkgChannel = pkgChannel;
    }
}
