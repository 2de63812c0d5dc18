/*
 * Parses the store's windows into tab objects. parse picks the subclass from window_type, fills
 * the shared fields, chains and free group, then calls parseOwn so a subclass can read its own
 * keys after the common ones are set. parseList applies this to each array element.
 */
package com.lorlabex.giftstore.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One tab (window) of the store: windowType 1 gift package chains, 2 an activity, 3 gold
 * packages.
 */
public abstract class TabInfo {
    public String windowId;
    public String windowKey;
    public int windowType;
    public String name;
    public String icon;
    public String filterId;
    public String filterGroup;
    public int isRecommend;
    public boolean dot;
    public boolean isCurrent;
    public List<GiftPkgChainInfo> giftPkgChainInfos = new ArrayList<>();
    public FreeGroupData freeGroupData;

    /** The tab of the server's "windows" array, of the class its window_type names. */
    public static TabInfo parse(JSONObject json) throws Exception {
        int windowType = json.getInt("window_type");
        // Only 2 and 3 pick their own classes; 1 and any other value become a gift package tab.
        TabInfo tab = windowType == 2 ? new ActivityTabInfo() : windowType == 3 ? new GoldPkgTabInfo() : new GiftPkgTabInfo();
        tab.windowType = windowType;
        // window_id must be present and numeric; it is kept as text, so 12 becomes "12".
        tab.windowId = String.valueOf(json.getInt("window_id"));
        tab.windowKey = json.optString("window_key");
        tab.name = json.optString("name");
        tab.icon = json.optString("icon");
        tab.filterId = json.optString("filter_id");
        tab.filterGroup = json.optString("filter_group");
        tab.isRecommend = json.optInt("is_recommend");
        tab.dot = json.optBoolean("dot");
        tab.giftPkgChainInfos = GiftPkgChainInfo.parseList(json.optJSONArray("chains"));
        JSONObject free = json.optJSONObject("free_group_data");
        // freeGroupData stays null when the tab has no free group.
        if (free != null) tab.freeGroupData = FreeGroupData.parse(free);
        tab.parseOwn(json);
        return tab;
    }

    /**
     * Does nothing here; subclasses override it to read their extra keys.
     */
    protected void parseOwn(JSONObject json) throws Exception {
    }

    public static List<TabInfo> parseList(JSONArray array) throws Exception {
        List<TabInfo> tabs = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) tabs.add(parse(array.getJSONObject(i)));
        return tabs;
    }
}
