package com.lorlabex.giftstore.data;

import com.lorlabex.tools.JsonUtil;

import org.json.JSONObject;

/**
 * A tip the game shows by the store icon: its text, how long it shows (tipsTimes, seconds), the
 * gap between showings (tipsInterval, seconds), how often (tipsMaxCount) and until when.
 */
public class TipsData {
    public String id;
    public String tips;
    public int tipsMaxCount;
    public long tipsTimes;
    public long tipsInterval;
    public long endTime;

    public static TipsData parse(JSONObject json) {
        TipsData data = new TipsData();
        data.id = json.optString("id");
        data.tips = json.optString("tips");
        data.tipsMaxCount = json.optInt("max_count");
        data.tipsTimes = json.optLong("times");
        data.tipsInterval = json.optLong("interval");
        data.endTime = json.optLong("end_time");
        return data;
    }

    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        JsonUtil.put(json, "type", "tips");
        JsonUtil.put(json, "id", id);
        JsonUtil.put(json, "tips", tips);
        JsonUtil.put(json, "tips_times", tipsTimes);
        return json;
    }
}
