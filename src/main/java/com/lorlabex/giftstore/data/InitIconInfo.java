package com.lorlabex.giftstore.data;

import com.lorlabex.giftstore.utils.ImgToUrl;
import com.lorlabex.tools.JsonUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An entrance icon the game shows for the store (or a tab, or a trigger event). The game gets the
 * icon as a uri: of the unpacked resource package once it holds the picture, else of the CDN.
 */
public class InitIconInfo {
    public String icon;
    public long endTime;
    public boolean status;
    public boolean dot;
    public int dotNum;
    public String eventId;
    public int windowId;

    public static InitIconInfo parse(JSONObject json) {
        InitIconInfo info = new InitIconInfo();
        info.icon = json.optString("icon");
        info.endTime = json.optLong("end_time");
        info.status = json.optBoolean("status", true);
        info.dot = json.optBoolean("dot");
        info.eventId = json.optString("event_id");
        info.windowId = json.optInt("window_id");
        return info;
    }

    public static List<InitIconInfo> parseList(JSONArray array) {
        List<InitIconInfo> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            if (json != null) list.add(parse(json));
        }
        return list;
    }

    public JSONObject toJsonObj() {
        JSONObject json = new JSONObject();
        JsonUtil.put(json, "icon", ImgToUrl.keyToUrl(icon));
        JsonUtil.put(json, "end_time", endTime);
        JsonUtil.put(json, "status", status);
        JsonUtil.put(json, "dot", dot);
        JsonUtil.put(json, "dot_num", dotNum);
        JsonUtil.put(json, "window_id", windowId);
        JsonUtil.put(json, "event_id", eventId);
        return json;
    }
}
