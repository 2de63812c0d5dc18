/*
 * Holds one gift-package item read from a JSON object and turns its numeric quality into display
 * resources. parseJsonObject fills the fields and must run before the getters or mapping methods
 * give useful results, and toJsonObject writes most of them back under the same keys. The quality
 * field drives getQualityColor, both defQualityImg overloads and getQualityAnimation, while type
 * only changes the artwork chosen by defQualityImg(boolean). Nested "rate" entries are handed to
 * ItemPropInfo.parseJsonArray.
 */
package com.lorlabex.giftstore.data;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;

import com.lorlabex.giftstore.animation.AnimationUtil;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.UIUtil;

import java.util.List;

import org.json.JSONObject;

public class GiftPkgItemInfo {

    /**
     * Compared against type to decide whether card-pool hero artwork applies; ItemPropInfo
     * compares against the same two values.
     */
    private static final String HERO_CARD = "parliament_hero_card";
    private static final String HERO_CARD_CHIP = "parliament_hero_card_chip";

    public String  itemId;
    private String  imgQuality;
    private String  img;
    private String  imgChip;
    public String  nums;
    public int     quality;
    public String  name;
    public String  desc;
    public String  type;
    public int     tips;
    public String  bannerText;
    public String  imageCorner;
    /**
     * Never null after parseJsonObject, because parseJsonArray returns an empty list when "rate"
     * is absent.
     */
    private List<ItemPropInfo> itemPropInfos;

    /**
     * Only "item_id" is required: getString throws a JSONException when it is missing, while every
     * other key falls back to "" for strings and 0 for ints. A malformed "rate" element also
     * throws, from parseJsonArray, after the other fields are already assigned.
     */
    public void parseJsonObject(JSONObject jsonObject) throws Exception {
        itemId          = jsonObject.getString("item_id");
        imgQuality      = jsonObject.optString("image_quality");
        img             = jsonObject.optString("image");
        imgChip         = jsonObject.optString("image_chip");
        nums            = jsonObject.optString("nums");
        quality         = jsonObject.optInt("quality");
        name            = jsonObject.optString("name");
        desc            = jsonObject.optString("desc");
        type            = jsonObject.optString("type");
        tips            = jsonObject.optInt("tips");
        bannerText      = jsonObject.optString("banner_text", "");
        imageCorner     = jsonObject.optString("image_corner", "");
        itemPropInfos   = ItemPropInfo.parseJsonArray(jsonObject.optJSONArray("rate"));
    }

    public String imgQuality() {
        return imgQuality;
    }

    public String img() {
        return img;
    }

    public String imgChip() {
        return imgChip;
    }

    public List<ItemPropInfo> getItemPropInfos() {
        return itemPropInfos;
    }

    /**
     * Keys match those read by parseJsonObject, but type and tips are not written, so an item
     * rebuilt from this JSON has an empty type and tips 0 and gets the plain artwork from
     * defQualityImg(boolean).
     */
    public JSONObject toJsonObject() {
        JSONObject jsonObject = new JSONObject();

        JsonUtil.put(jsonObject, "item_id", itemId);
        JsonUtil.put(jsonObject, "image_quality", imgQuality);
        JsonUtil.put(jsonObject, "image", img);
        JsonUtil.put(jsonObject, "image_chip", imgChip);
        JsonUtil.put(jsonObject, "nums", nums);
        JsonUtil.put(jsonObject, "quality", quality);
        JsonUtil.put(jsonObject, "name", name);
        JsonUtil.put(jsonObject, "desc", desc);
        JsonUtil.put(jsonObject, "rate", itemPropInfos);
        JsonUtil.put(jsonObject, "banner_text", bannerText);
        JsonUtil.put(jsonObject, "image_corner", imageCorner);

        return jsonObject;
    }

    /**
     * Qualities 0 through 6 each look up their own color resource through the current activity;
     * any other value, including 7 and 8, which do have artwork, gets the quality 0 color.
     */
    public int getQualityColor() {
        Activity activity = KGTools.getActivity();
        switch (quality) {
            case 0:
                return UIUtil.getColor(activity, "sdk__quality_color_0");
            case 1:
                return UIUtil.getColor(activity, "sdk__quality_color_1");
            case 2:
                return UIUtil.getColor(activity, "sdk__quality_color_2");
            case 3:
                return UIUtil.getColor(activity, "sdk__quality_color_3");
            case 4:
                return UIUtil.getColor(activity, "sdk__quality_color_4");
            case 5:
                return UIUtil.getColor(activity, "sdk__quality_color_5");
            case 6:
                return UIUtil.getColor(activity, "sdk__quality_color_6");
            default:
                return UIUtil.getColor(activity, "sdk__quality_color_0");
        }
    }

    /**
     * Hero artwork is used only when isCardPool is true and type equals one of the hero-card
     * constants; equals is called on the constants, so a null type falls through to the plain
     * artwork. Qualities 1 to 5 have hero images and any other quality uses the quality 1 hero
     * image, e.g. a hero card of quality 7 in a card pool yields hero_quality_1.
     */
    public String defQualityImg(boolean isCardPool) {
        if (isCardPool && (HERO_CARD.equals(type) || HERO_CARD_CHIP.equals(type))) {
            switch (quality) {
                case 1:
                    return "android_asset://kg-gift-store/sdk__props_hero_quality_1.png";
                case 2:
                    return "android_asset://kg-gift-store/sdk__props_hero_quality_2.png";
                case 3:
                    return "android_asset://kg-gift-store/sdk__props_hero_quality_3.png";
                case 4:
                    return "android_asset://kg-gift-store/sdk__props_hero_quality_4.png";
                case 5:
                    return "android_asset://kg-gift-store/sdk__props_hero_quality_5.png";
                default:
                    return "android_asset://kg-gift-store/sdk__props_hero_quality_1.png";
            }
        } else {
            return defQualityImg();
        }
    }

    /**
     * Covers qualities 1 to 8; zero, negative or larger values return the quality 0 image, so a
     * missing "quality" key (parsed as 0) still yields an image.
     */
    public String defQualityImg() {
        switch (quality) {
            case 1:
                return "android_asset://kg-gift-store/sdk__props_quality_1.png";
            case 2:
                return "android_asset://kg-gift-store/sdk__props_quality_2.png";
            case 3:
                return "android_asset://kg-gift-store/sdk__props_quality_3.png";
            case 4:
                return "android_asset://kg-gift-store/sdk__props_quality_4.png";
            case 5:
                return "android_asset://kg-gift-store/sdk__props_quality_5.png";
            case 6:
                return "android_asset://kg-gift-store/sdk__props_quality_6.png";
            case 7:
                return "android_asset://kg-gift-store/sdk__props_quality_7.png";
            case 8:
                return "android_asset://kg-gift-store/sdk__props_quality_8.png";
            default:
                return "android_asset://kg-gift-store/sdk__props_quality_0.png";
        }
    }

    /**
     * Returns null for quality 0 and anything outside 1 to 8, so callers must check the result
     * before using it.
     */
    public AnimationDrawable getQualityAnimation() {
        switch (quality) {
            case 1:
                return AnimationUtil.getQuality_1();
            case 2:
                return AnimationUtil.getQuality_2();
            case 3:
                return AnimationUtil.getQuality_3();
            case 4:
                return AnimationUtil.getQuality_4();
            case 5:
                return AnimationUtil.getQuality_5();
            case 6:
                return AnimationUtil.getQuality_6();
            case 7:
                return AnimationUtil.getQuality_7();
            case 8:
                return AnimationUtil.getQuality_8();
            default:
                return null;
        }
    }
}
