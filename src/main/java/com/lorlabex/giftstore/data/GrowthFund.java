package com.lorlabex.giftstore.data;

import org.json.JSONObject;

/**
 * A reward step of a growth fund, claimable when rec_status is 1 and the fund is bought.
 */
public class GrowthFund {
    private String group_id;
    private int rec_status;
    private String activity_task_id;

    public static GrowthFund parse(JSONObject json) throws Exception {
        GrowthFund fund = new GrowthFund();
        fund.group_id = json.getString("group_id");
        fund.rec_status = json.optInt("rec_status");
        fund.activity_task_id = json.optString("activity_task_id");
        return fund;
    }

    public String getGroup_id() {
        return group_id;
    }

    public int getRec_status() {
        return rec_status;
    }

    public String getActivity_task_id() {
        return activity_task_id;
    }
}
