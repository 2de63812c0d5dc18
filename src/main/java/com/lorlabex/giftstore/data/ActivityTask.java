/*
 * Holds one activity task read from JSON and can wrap its reward package as a chain of one
 * package.
 */
package com.lorlabex.giftstore.data;

import org.json.JSONObject;

/**
 * A task of an activity (e.g. spend n): its reward package, claimable when rec_status is 1.
 */
public class ActivityTask {
    private String group_id;
    private int rec_status;
    private String activity_task_id;
    private String target;
    private String progress;
    private GiftPkgInfo giftPkgInfo;

    public static ActivityTask parse(JSONObject json) throws Exception {
        ActivityTask task = new ActivityTask();
        // group_id is required, and getString throws when it is missing; the other fields default
        // to 0 or "".
        task.group_id = json.getString("group_id");
        task.rec_status = json.optInt("rec_status");
        task.activity_task_id = json.optString("activity_task_id");
        task.target = json.optString("target");
        task.progress = json.optString("progress");
        JSONObject pkg = json.optJSONObject("package");
        // Without a package object, giftPkgInfo stays null.
        if (pkg != null) {
            task.giftPkgInfo = new GiftPkgInfo();
            task.giftPkgInfo.parseJsonObject(pkg);
        }
        return task;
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

    public String getTarget() {
        return target;
    }

    public String getProgress() {
        return progress;
    }

    /** The task's reward as a chain of one package. */
    public GiftPkgChainInfo toGiftPkgChainInfo() {
        GiftPkgChainInfo chain = new GiftPkgChainInfo();
        chain.groupId = group_id;
        // A task without a package yields a chain that has the group id but an empty package list.
        if (giftPkgInfo != null) chain.giftPkgInfos.add(giftPkgInfo);
        return chain;
    }
}
