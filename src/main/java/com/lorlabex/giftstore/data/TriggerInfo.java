/*
 * Reads trigger offers from server JSON. parse requires trigger_id and gives the other fields
 * their defaults ("", false, 0) when absent. It hands the "chains" array to
 * GiftPkgChainInfo.parseList, and parseList does the same for each array element.
 */
package com.lorlabex.giftstore.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A trigger gift offer that a game event opened: its event, whether it pops up by itself, its end
 * time and its package chains.
 */
public class TriggerInfo {
    public String trigger_id;
    public String event_id;
    public String event_type;
    public String event_value;
    public boolean is_pop;
    public long endTime;
    public List<GiftPkgChainInfo> giftPkgChainInfos = new ArrayList<>();

    public static TriggerInfo parse(JSONObject json) throws Exception {
        TriggerInfo info = new TriggerInfo();
        info.trigger_id = json.getString("trigger_id");
        info.event_id = json.optString("event_id");
        info.event_type = json.optString("event_type");
        info.event_value = json.optString("event_value");
        info.is_pop = json.optBoolean("is_pop");
        info.endTime = json.optLong("end_time");
        info.giftPkgChainInfos = GiftPkgChainInfo.parseList(json.optJSONArray("chains"));
        return info;
    }

    public static List<TriggerInfo> parseList(JSONArray array) throws Exception {
        List<TriggerInfo> list = new ArrayList<>();
        // A null array gives an empty list, but one malformed element throws and no partial list
        // is returned.
        for (int i = 0; array != null && i < array.length(); i++) list.add(parse(array.getJSONObject(i)));
        return list;
    }
}
