/*
 * Describes one possible item from a package's "rate" list and builds the colored line of text
 * shown for it. parseJsonArray feeds each array element to parseJsonObject, and the getters expose
 * the parsed values. getItemPropMsgSpan merges chance, the value range and name into a localized
 * template, then colors a marked region by chance and the name by quality through getQualityColor.
 * The quality color and artwork mappings match those in GiftPkgItemInfo.
 */
package com.lorlabex.giftstore.data;

import android.app.Activity;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.StrUtil;
import com.lorlabex.tools.UIUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ItemPropInfo {

    private static final String HERO_CARD = "parliament_hero_card";
    private static final String HERO_CARD_CHIP = "parliament_hero_card_chip";

    /**
     * Chance tier; in getItemPropMsgSpan tiers 1 to 5 have their own text and color, while 6 and
     * any other value share the definite-chance text.
     */
    private int     chance;
    private String  item_id;
    private int     min_value;
    private int     max_value;
    private String  name;
    private String  image;
    private String  image_chip;
    private String  image_quality;
    private int     quality;
    /**
     * Read only by defQualityImg(boolean); there is no getter for it.
     */
    private String  type;

    /**
     * Every key is optional, so a missing key leaves "" or 0 instead of throwing; an empty object
     * yields chance 0, which shows the definite-chance text.
     */
    public static ItemPropInfo parseJsonObject(JSONObject jsonObject) {
        ItemPropInfo info = new ItemPropInfo();
        info.chance         = jsonObject.optInt("chance");
        info.item_id        = jsonObject.optString("item_id");
        info.min_value      = jsonObject.optInt("min_value");
        info.max_value      = jsonObject.optInt("max_value");
        info.name           = jsonObject.optString("name");
        info.image          = jsonObject.optString("image");
        info.image_chip     = jsonObject.optString("image_chip");
        info.image_quality  = jsonObject.optString("image_quality");
        info.quality        = jsonObject.optInt("quality");
        info.type           = jsonObject.optString("type");
        return info;
    }

    /**
     * A null array yields an empty, non-null list. getJSONObject throws when an element is not an
     * object, and that exception propagates, so the caller gets no partial list.
     */
    public static List<ItemPropInfo> parseJsonArray(JSONArray jsonArray) throws Exception {
        List<ItemPropInfo> itemPropInfos = new ArrayList<>();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                itemPropInfos.add(ItemPropInfo.parseJsonObject(jsonArray.getJSONObject(i)));
            }
        }
        return itemPropInfos;
    }

    public int getChance() {
        return chance;
    }

    public String getItem_id() {
        return item_id;
    }

    public int getMin_value() {
        return min_value;
    }

    public int getMax_value() {
        return max_value;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public String getImage_chip() {
        return image_chip;
    }

    public String getImage_quality() {
        return image_quality;
    }

    public int getQuality() {
        return quality;
    }

    /**
     * Fetches the localized template for the chance tier, fills in the value range and name, then
     * removes the {color} markers and applies two foreground spans.
     */
    public Spannable getItemPropMsgSpan() {
        Activity activity = KGTools.getActivity();
        String text;
        ForegroundColorSpan colorSpan;
        switch (chance) {
            case 1:
                text        = UIUtil.getString(activity, "kg_gift_store__very_low_chance");
                colorSpan   = new ForegroundColorSpan(Color.parseColor("#E60E00"));
                break;
            case 2:
                text        = UIUtil.getString(activity, "kg_gift_store__low_chance");
                colorSpan   = new ForegroundColorSpan(Color.parseColor("#D27100"));
                break;
            case 3:
                text        = UIUtil.getString(activity, "kg_gift_store__medium_chance");
                colorSpan   = new ForegroundColorSpan(Color.parseColor("#A200A5"));
                break;
            case 4:
                text        = UIUtil.getString(activity, "kg_gift_store__high_chance");
                colorSpan   = new ForegroundColorSpan(Color.parseColor("#017EC8"));
                break;
            case 5:
                text        = UIUtil.getString(activity, "kg_gift_store__very_high_chance");
                colorSpan   = new ForegroundColorSpan(Color.parseColor("#437A0F"));
                break;
            case 6:
                text        = UIUtil.getString(activity, "kg_gift_store__definite_chance");
                colorSpan   = new ForegroundColorSpan(Color.WHITE);
                break;
            default:
                text        = UIUtil.getString(activity, "kg_gift_store__definite_chance");
                colorSpan   = new ForegroundColorSpan(Color.WHITE);
                break;
        }

        // Equal bounds collapse to a single number, otherwise a range: min 3 and max 3 give "3",
        // min 2 and max 5 give "2-5".
        String number   = min_value == max_value ? min_value + "" : min_value + "-" + max_value;

        text            = StrUtil.format(text, "{0}", number);
        text            = StrUtil.format(text, "{1}", name);

        // Marker positions are taken before the markers are removed. For a filled text "Get
        // {color}2-5{/color} Gold", color_start is 4 and the closing marker is at 14; after
        // removal the text is "Get 2-5 Gold" and the end becomes 14 - 7 = 7, so the span covers
        // "2-5".
        int color_start = text.indexOf("{color}");
        int color_end   = text.indexOf("{/color}");

        text            = StrUtil.format(text, new String[]{ "{color}", "{/color}" }, "", "");
        // the removed opening marker precedes the closing one, so the end shifts by its length
        color_end       = color_end - "{color}".length();

        SpannableString spannableString = new SpannableString(text);
        // The chance color is set only when an opening marker was found and the end does not
        // precede the start, so a template without markers gets no chance color.
        if (color_start != -1 && color_end >= color_start) {
            spannableString.setSpan(colorSpan, color_start, color_end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // The name is found by its first occurrence in the final text and colored by item quality,
        // independently of the chance span.
        color_start = text.indexOf(name);
        color_end   = color_start + name.length();
        spannableString.setSpan(new ForegroundColorSpan(getQualityColor()), color_start, color_end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spannableString;
    }

    /**
     * Same mapping as GiftPkgItemInfo.getQualityColor: 0 to 6 have their own color, and every
     * other value uses color 0.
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
     * Same rule as GiftPkgItemInfo.defQualityImg(boolean): hero art only for hero-card types in a
     * card pool, qualities 1 to 5, otherwise the hero quality 1 image.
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
     * Qualities 1 to 8 map to their own asset; every other value, 0 included, gets the quality 0
     * image.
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
}
