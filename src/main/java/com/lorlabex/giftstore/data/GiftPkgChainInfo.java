/*
 * Builds a package chain from a server JSON object. parse fills the chain's fields and its
 * packages, and parseList does this for each element of an array. The big_ and small_ accessors
 * look up picture keys in the parsed img_source map. The card starts on the package named by
 * def_index, which is copied into curGiftPkgIndex.
 */
package com.lorlabex.giftstore.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A chain (group) of gift packages shown as one card; curGiftPkgIndex is the package on show.
 */
public class GiftPkgChainInfo {
    public String groupId;
    public String algorithmName;
    public int isRecommend;
    public String event_id;
    public String event_value;
    public long endTime;
    public String name;
    public String desc;
    public String label;
    public int isPageTurn;
    public int curGiftPkgIndex;
    public int defGiftPkgIndex;
    public boolean isFront = true;
    /**
     * Starts empty so a chain that was never parsed still has a list; parse replaces it with the
     * list GiftPkgInfo.parseList builds.
     */
    public List<GiftPkgInfo> giftPkgInfos = new ArrayList<>();
    private Map<String, String> imgSource;

    public static GiftPkgChainInfo parse(JSONObject json) throws Exception {
        GiftPkgChainInfo chain = new GiftPkgChainInfo();
        chain.groupId = json.getString("group_id");
        chain.algorithmName = json.optString("algorithm_name");
        chain.isRecommend = json.optInt("is_recommend");
        chain.event_id = json.optString("event_id");
        chain.event_value = json.optString("event_value");
        chain.endTime = json.optLong("end_time");
        chain.name = json.optString("name");
        chain.desc = json.optString("desc");
        chain.label = json.optString("label");
        chain.isPageTurn = json.optInt("is_page_turn");
        chain.defGiftPkgIndex = json.optInt("def_index");
        // The shown package starts at the server's default; when def_index is absent, both are 0,
        // the first package.
        chain.curGiftPkgIndex = chain.defGiftPkgIndex;
        chain.imgSource = ImgSource.parse(json.optJSONObject("img_source"));
        chain.giftPkgInfos = GiftPkgInfo.parseList(json.optJSONArray("packages"));
        return chain;
    }

    public static List<GiftPkgChainInfo> parseList(JSONArray array) throws Exception {
        List<GiftPkgChainInfo> chains = new ArrayList<>();
        // A null array yields an empty list; an element that is not an object makes getJSONObject
        // throw, which ends the whole parse.
        for (int i = 0; array != null && i < array.length(); i++) chains.add(parse(array.getJSONObject(i)));
        return chains;
    }

    private String img(String key) {
        // Returns "" both for a key that is not in img_source and when imgSource was never set, so
        // callers can pass the result on without null checks.
        String value = imgSource == null ? null : imgSource.get(key);
        return value == null ? "" : value;
    }

    public String bigBanner() {
        return img("big_banner");
    }

    public String bigBg() {
        return img("big_bg");
    }

    public String bigLabel() {
        return img("big_label");
    }

    public String bigDiscountTag() {
        return img("big_discount_tag");
    }

    public String smallBg() {
        return img("small_bg");
    }

    public String smallBanner() {
        return img("small_banner");
    }

    public String smallBgMid() {
        return img("small_bg_mid");
    }

    public String smallDiscountTag() {
        return img("small_discount_tag");
    }

    public String smallLabel() {
        return img("small_label");
    }
}
