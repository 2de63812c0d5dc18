/*
 * Gathers what a purchase flow needs about where a package was bought: the tab, the package chain,
 * the chosen package and its index, an optional trigger, and activity tasks or growth funds.
 * Values are set through chained setters that return this and read through accessors. Many
 * accessors dereference tabInfo or chainInfo directly, so windowInfo and chainInfo must be set
 * before those are read. toJsonObject writes a subset of the state and parse rebuilds from that
 * same JSON; the trigger, task and fund lists, mallAction and special are not carried over.
 * giftPkgType reduces the tab and activity type to one of the numeric constants.
 */
package com.lorlabex.giftstore.data;

import android.text.TextUtils;

import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;

import java.util.List;

import org.json.JSONObject;

public class PayParams {

    /**
     * Values for mallAction; MALL is the default until setMallAction is called.
     */
    public static final String MALL = "mall";
    public static final String TRIGGER = "trigger";

    /**
     * Codes returned by giftPkgType.
     */
    public static final int NORMAL = 0;
    public static final int BUY_N_SEND_M = 1;
    public static final int SINGLE_GROUP_SALES = 2;
    public static final int OPTIONAL_PACKAGE = 3;
    public static final int ACCUMULATED_SPEND_N = 4;
    public static final int FIRST_CHARGE = 5;
    public static final int DAILY_PACKAGE = 6;
    public static final int WEEK_MONTH_CARDS = 7;
    public static final int GOLD_PKG = 8;
    public static final int SINGLE_BUY_N_SEND_M = 9;
    public static final int GROWTH_FUND = 10;

    private TabInfo tabInfo;
    private GiftPkgChainInfo chainInfo;
    private GiftPkgInfo giftPkgInfo;
    private TriggerInfo triggerInfo;
    private List<ActivityTask> activityTasks;
    private List<GrowthFund> growthFunds;
    private String actionFrom;
    private String bigBanner;
    private String mallAction = MALL;

    private int chainIndex;
    private int giftPkgIndex;
    private int taskIndex;

    public String special = "0";

    /***
     * 界面信息
     */
    public PayParams windowInfo(TabInfo tabInfo) {
        this.tabInfo = tabInfo;
        return this;
    }

    public PayParams setMallAction(String mallAction) {
        this.mallAction = mallAction;
        return this;
    }

    public String getMallAction() {
        return mallAction;
    }

    /**
     * The window accessors read tabInfo without a null check, so windowInfo must be called first.
     */
    public String windowId() {
        return tabInfo.windowId;
    }

    public String windowKey() {
        return tabInfo.windowKey;
    }

    public int windowType() {
        return tabInfo.windowType;
    }

    /**
     * An empty or null filter id is reported as the literal string "Null", and toJsonObject stores
     * that string, so parse reads back "Null" as the filter id.
     */
    public String windowFilterId() {
        return TextUtils.isEmpty(tabInfo.filterId) ?  "Null" : tabInfo.filterId;
    }

    public String windowFilterGroup() {
        return TextUtils.isEmpty(tabInfo.filterGroup) ?  "Null" : tabInfo.filterGroup;
    }

    /***
     * 触发器信息
     */
    public PayParams triggerInfo(TriggerInfo triggerInfo) {
        this.triggerInfo = triggerInfo;
        return this;
    }

    /**
     * Trigger-driven exactly when a non-null TriggerInfo was supplied.
     */
    public boolean isTrigger() {
        return triggerInfo != null;
    }

    /**
     * Joins event type, id and value with double underscores, e.g. "a", "b", "c" gives "a__b__c";
     * without a trigger, each trigger accessor returns "".
     */
    public String triggerBI() {
        return triggerInfo != null ? triggerInfo.event_type + "__" + triggerInfo.event_id + "__" + triggerInfo.event_value : "";
    }

    public String triggerId() {
        return triggerInfo != null ? triggerInfo.trigger_id : "";
    }

    public String triggerEventId() {
        return triggerInfo != null ? triggerInfo.event_id : "";
    }

    public String triggerEventType() {
        return triggerInfo != null ? triggerInfo.event_type : "";
    }

    public String triggerEventValue() {
        return triggerInfo != null ? triggerInfo.event_value : "";
    }

    /***
     * 活动信息
     */
    public boolean isActivity() {
        // instanceof is false for a null tab, so the activity accessors return false or "" until
        // an activity tab is set.
        return tabInfo instanceof ActivityTabInfo;
    }

    public String activityId() {
        return tabInfo instanceof ActivityTabInfo ? ((ActivityTabInfo) tabInfo).activityId : "";
    }

    public String activityType() {
        return tabInfo instanceof ActivityTabInfo ? ((ActivityTabInfo) tabInfo).activityType : "";
    }

    public String labelKey() {
        return tabInfo instanceof ActivityTabInfo ? ((ActivityTabInfo) tabInfo).label_key : "";
    }

    /***
     * 购买包链信息
     */
    public PayParams chainInfo(GiftPkgChainInfo giftPkgChainInfo) {
        // The banner is copied from the chain when one is given; passing null clears chainInfo but
        // keeps the banner from an earlier chain.
        this.chainInfo = giftPkgChainInfo;
        if (chainInfo != null) {
            this.bigBanner = chainInfo.bigBanner();
        }
        return this;
    }

    public PayParams chainIndex(int chainIndex) {
        this.chainIndex = chainIndex;
        return this;
    }

    /**
     * The chain accessors need chainInfo to be set; unlike the trigger accessors, they have no
     * fallback.
     */
    public String chainGroupId() {
        return chainInfo.groupId;
    }

    public String chainAlgorithmName() {
        return chainInfo.algorithmName;
    }

    public int chainIsRecommend() {
        return chainInfo.isRecommend;
    }

    public int chainIndex() {
        return chainIndex;
    }

    public String chainEventId() {
        return chainInfo.event_id;
    }

    public String chainEventValue() {
        return chainInfo.event_value;
    }

    /***
     * 活动任务信息
     */

    public PayParams activityTaskIndex(int taskIndex) {
        this.taskIndex = taskIndex;
        return this;
    }

    public PayParams activityTask(List<ActivityTask> activityTasks) {
        this.activityTasks = activityTasks;
        return this;
    }

    public String bigBanner() {
        return bigBanner;
    }

    public String activity_task_id() {
        // Prefers the activity task list, then the growth fund list, and returns "" when neither
        // was supplied.
        if (activityTasks == null) {
            if (growthFunds == null) return "";
            return growthFunds.get(chainIndex).getActivity_task_id();
        }
        return activityTasks.get(chainIndex).getActivity_task_id();
    }

    /***
     * 增长基金信息
     */
    public PayParams growthFund(List<GrowthFund> growthFunds) {
        this.growthFunds = growthFunds;
        return this;
    }

    public long endTime() {
        // Activity tabs carry their own end time; every other tab takes it from the chain, so
        // chainInfo is required for them.
        return tabInfo instanceof ActivityTabInfo ? ((ActivityTabInfo)tabInfo).endTime : chainInfo.endTime;
    }

    /***
     * 包信息
     */
    public PayParams giftPkgInfo(GiftPkgInfo giftPkgInfo) {
        this.giftPkgInfo = giftPkgInfo;
        return this;
    }

    public PayParams giftPkgIndex(int giftPkgIndex) {
        this.giftPkgIndex = giftPkgIndex;
        return this;
    }

    public GiftPkgInfo giftPkgInfo() {
        return giftPkgInfo;
    }

    public int giftPkgIndex() {
        return giftPkgIndex;
    }

    public PayParams actionFrom(String actionFrom) {
        this.actionFrom = actionFrom;
        return this;
    }

    public String actionFrom() {
        return actionFrom;
    }

    public int giftPkgType() {
        // Plain and gold tabs map directly; any other tab is cast to ActivityTabInfo, so tabInfo
        // must be set and be an activity tab by then. Activity types match by string,
        // "supply_package" gives WEEK_MONTH_CARDS, and an unknown type falls back to NORMAL.
        if (tabInfo instanceof GiftPkgTabInfo) return PayParams.NORMAL;
        if (tabInfo instanceof GoldPkgTabInfo) return PayParams.GOLD_PKG;
        switch (((ActivityTabInfo)tabInfo).activityType) {
            case "buy_n_send_m":
                return PayParams.BUY_N_SEND_M;
            case "single_buy_n_send_m":
                return PayParams.SINGLE_BUY_N_SEND_M;
            case "single_group_sales":
                return PayParams.SINGLE_GROUP_SALES;
            case "optional_package":
                return PayParams.OPTIONAL_PACKAGE;
            case "accumulated_spend_n":
                return PayParams.ACCUMULATED_SPEND_N;
            case "first_charge":
                return PayParams.FIRST_CHARGE;
            case "daily_package":
                return PayParams.DAILY_PACKAGE;
            case "supply_package":
                return PayParams.WEEK_MONTH_CARDS;
            case "growth_fund":
                return PayParams.GROWTH_FUND;
            default:
                return PayParams.NORMAL;
        }
    }

    /**
     * Requires tabInfo, chainInfo and giftPkgInfo, since windowId, chainGroupId and
     * giftPkgInfo.toJsonObject dereference them; these keys are the ones parse reads back.
     */
    public JSONObject toJsonObject() {
        JSONObject object = new JSONObject();
        JsonUtil.put(object, "windowId", windowId());
        JsonUtil.put(object, "windowType", windowType());
        JsonUtil.put(object, "windowFilterId", windowFilterId());
        JsonUtil.put(object, "windowFilterGroup", windowFilterGroup());
        JsonUtil.put(object, "activityId", activityId());
        JsonUtil.put(object, "activityType", activityType());
        JsonUtil.put(object, "chainGroupId", chainGroupId());
        JsonUtil.put(object, "chainIsRecommend", chainIsRecommend());
        JsonUtil.put(object, "chainAlgorithmName", chainAlgorithmName());
        JsonUtil.put(object, "chainIndex", chainIndex);
        JsonUtil.put(object, "giftPkgIndex", giftPkgIndex);
        JsonUtil.put(object, "giftPkgInfo", giftPkgInfo.toJsonObject());
        JsonUtil.put(object, "actionFrom", actionFrom);
        JsonUtil.put(object, "endTime", endTime());
        JsonUtil.put(object, "bigBanner", bigBanner);
        return object;
    }

    /**
     * Any failure, such as a missing required key, is logged together with the whole object and
     * swallowed, leaving the fields assigned before it in place. chainInfo is created first so
     * that the windowType branch can store the end time in it.
     */
    public void parse(JSONObject object) {
        try {
            this.chainIndex = object.getInt("chainIndex");
            this.chainInfo  = new GiftPkgChainInfo();
            this.chainInfo.groupId          = object.getString("chainGroupId");
            this.chainInfo.isRecommend      = object.getInt("chainIsRecommend");
            this.chainInfo.algorithmName    = object.optString("chainAlgorithmName");

            // windowType 1 builds a plain tab with the end time on the chain, 2 an activity tab
            // holding its own id, type and end time, and 3 a gold tab with no end time.
            switch (object.optInt("windowType")) {
                case 1:
                    this.tabInfo        = new GiftPkgTabInfo();
                    this.chainInfo.endTime      = object.getLong("endTime");
                    break;
                case 2:
                    this.tabInfo        = new ActivityTabInfo();
                    ((ActivityTabInfo) this.tabInfo).activityId         = object.getString("activityId");
                    ((ActivityTabInfo) this.tabInfo).activityType       = object.getString("activityType");
                    ((ActivityTabInfo) this.tabInfo).endTime            = object.getLong("endTime");
                    break;
                case 3:
                    this.tabInfo        = new GoldPkgTabInfo();
                    break;
            }

            // Runs after the switch because the tab object exists only once windowType has chosen
            // its class.
            this.tabInfo.windowId           = object.optString("windowId");
            this.tabInfo.filterId           = object.optString("windowFilterId");
            this.tabInfo.filterGroup        = object.optString("windowFilterGroup");

            // The package is rebuilt through GiftPkgInfo.parseJsonObject from the nested object
            // that toJsonObject wrote.
            this.giftPkgIndex   = object.getInt("giftPkgIndex");
            JSONObject giftPkgInfo = object.getJSONObject("giftPkgInfo");
            this.giftPkgInfo    = new GiftPkgInfo();
            this.giftPkgInfo.parseJsonObject(giftPkgInfo);

            this.bigBanner          = object.optString("bigBanner");
            // Read with getString, so a missing "actionFrom" throws here after every other field
            // has already been set.
            this.actionFrom         = object.getString("actionFrom");
        } catch (Exception exception) {
            KGLog.w("[sdk-log-gift-store]", "[PayParams|parse]==> parse error: " + object, exception);
        }
    }
}
