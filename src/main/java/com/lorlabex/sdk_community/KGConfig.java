package com.lorlabex.sdk_community;

/**
 * The community module's settings from KGCommunity.initWithConfig.
 */
public class KGConfig {
    /** The community server, without a trailing slash. */
    public String baseUrl = "";
    /** Width of the screen cutout, in px: the close button keeps clear of it. */
    public int cutoutWidth;
}
