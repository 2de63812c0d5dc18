package com.lorlabex.giftstore.data;

import org.json.JSONObject;

/**
 * A resource package (zip of the store's images) the server offers: id, version and where it is.
 */
public class ResourceVersion {
    public String packageId;
    public String version;
    public String path;
    public String md5;

    public static ResourceVersion parse(JSONObject json) throws Exception {
        ResourceVersion rv = new ResourceVersion();
        rv.packageId = json.getString("package_id");
        rv.version = json.getString("version");
        rv.path = json.optString("path");
        rv.md5 = json.optString("md5");
        return rv;
    }
}
