/*
 * Reads a tab's free group from JSON in one static parse call and exposes it through getters,
 * except giftPkgInfos, which stays a public list.
 */
package com.lorlabex.giftstore.data;

import java.util.List;

import org.json.JSONObject;

/**
 * The free packages of a tab.
 */
public class FreeGroupData {
    private String groupId;
    private String name;
    private String desc;
    public List<GiftPkgInfo> giftPkgInfos;

    public static FreeGroupData parse(JSONObject json) throws Exception {
        FreeGroupData data = new FreeGroupData();
        // group_id is required, so getString throws JSONException without it; name and desc fall
        // back to "", and a missing "packages" array gives an empty list.
        data.groupId = json.getString("group_id");
        data.name = json.optString("name");
        data.desc = json.optString("desc");
        data.giftPkgInfos = GiftPkgInfo.parseList(json.optJSONArray("packages"));
        return data;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }
}
