/*
 * Reads an activity tab's own part of the JSON into public fields. It resolves the tab's images by
 * key, looking first in the tab's own img_source and then in the store's shared base images.
 */
package com.lorlabex.giftstore.data;

import com.lorlabex.giftstore.KGGiftStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An activity tab (windowType 2): its type (buy_n_send_m, single_group_sales, ...), texts, end
 * time, tasks and growth funds, and its own image keys.
 */
public class ActivityTabInfo extends TabInfo {
    public String activityId;
    public String activityType;
    public String label_key;
    public long endTime;
    public List<ActivityTask> activityTasks;
    public List<GrowthFund> growthFunds;
    public boolean isBuyFund;
    public String activityTitle;
    public String activitySlogan;
    public String[] activityRule;
    public String activityDetail;
    private Map<String, String> imgSource;

    @Override
    protected void parseOwn(JSONObject json) throws Exception {
        // activity_id and activity_type are required: getString throws when either is missing, so
        // the tab fails to parse. Every other field falls back to an empty or zero value.
        activityId = json.getString("activity_id");
        activityType = json.getString("activity_type");
        label_key = json.optString("label_key");
        endTime = json.optLong("end_time");
        activityTitle = json.optString("activity_title");
        activitySlogan = json.optString("activity_slogan");
        activityDetail = json.optString("activity_detail");
        isBuyFund = json.optBoolean("is_buy_fund");
        JSONArray rule = json.optJSONArray("activity_rule");
        // A missing rule array gives an empty array, never null.
        activityRule = new String[rule == null ? 0 : rule.length()];
        for (int i = 0; i < activityRule.length; i++) activityRule[i] = rule.getString(i);
        imgSource = ImgSource.parse(json.optJSONObject("img_source"));
        JSONArray tasks = json.optJSONArray("activity_tasks");
        // Unlike the rules, tasks and growth funds stay null when their arrays are absent, so
        // readers must check for null.
        if (tasks != null) {
            activityTasks = new ArrayList<>();
            for (int i = 0; i < tasks.length(); i++) activityTasks.add(ActivityTask.parse(tasks.getJSONObject(i)));
        }
        JSONArray funds = json.optJSONArray("growth_funds");
        if (funds != null) {
            growthFunds = new ArrayList<>();
            for (int i = 0; i < funds.length(); i++) growthFunds.add(GrowthFund.parse(funds.getJSONObject(i)));
        }
    }

    /** The tab's own image key, else the store's base image "<activity type>_<key>". */
    public String getImgSourceByKey(String key) {
        String own = imgSource == null ? null : imgSource.get(key);
        // An own value that is empty counts as missing, so the lookup moves on to the base images.
        if (own != null && !own.isEmpty()) return own;
        BaseImgSource base = KGGiftStore.get().getConfig().baseImgSrc;
        // For example, activityType "single_group_sales" with key "big_background" looks up
        // "single_group_sales_big_background". With no base images the result is "".
        return base == null ? "" : base.get(activityType + "_" + key);
    }

    public String big_background() {
        return getImgSourceByKey("big_background");
    }

    public String single_group_sales_package_background() {
        // The key passed is "package_background", so the base fallback is "<activity
        // type>_package_background".
        return getImgSourceByKey("package_background");
    }
}
