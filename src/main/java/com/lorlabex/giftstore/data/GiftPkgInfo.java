/*
 * Holds one package parsed from server JSON and turns its fields into display text.
 * parseJsonObject and parseList read it, and toJsonObject writes the same keys back. The price
 * methods look up the product id in the store config's IAP prices at call time, so their text
 * changes once the game has sent its list. The hint methods fill localized strings through the
 * current activity.
 */
package com.lorlabex.giftstore.data;

import android.text.TextUtils;

import com.lorlabex.giftstore.KGConfig;
import com.lorlabex.giftstore.KGGiftStore;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.StrUtil;
import com.lorlabex.tools.UIUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One package of a chain: the product the game sells for it, how often it may still be bought
 * (times: -1 unlimited, 0 bought out), its gold and items. Prices come from the game's IAP list.
 */
public class GiftPkgInfo {
    public String packageId;
    public String productId;
    public String iapType;
    public int times;
    public String gold;
    public int discount;
    public String needTimes;
    public List<GiftPkgItemInfo> giftPkgItemInfos = new ArrayList<>();
    private String bonusGold;
    private boolean isFree;
    private boolean buyStatus;

    public void parseJsonObject(JSONObject json) throws Exception {
        packageId = json.getString("package_id");
        productId = json.optString("product_id");
        iapType = json.optString("iap_type");
        // A missing "times" counts as -1, which timesHint treats as unlimited and shows nothing
        // for.
        times = json.optInt("times", -1);
        gold = json.optString("gold");
        bonusGold = json.optString("bonus_gold");
        discount = json.optInt("discount");
        needTimes = json.optString("need_times");
        isFree = json.optBoolean("is_free");
        buyStatus = json.optBoolean("buy_status");
        // A fresh list means a second parse drops the earlier items instead of appending to them.
        giftPkgItemInfos = new ArrayList<>();
        JSONArray items = json.optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) {
            GiftPkgItemInfo item = new GiftPkgItemInfo();
            item.parseJsonObject(items.getJSONObject(i));
            giftPkgItemInfos.add(item);
        }
    }

    public static List<GiftPkgInfo> parseList(JSONArray array) throws Exception {
        List<GiftPkgInfo> packages = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            GiftPkgInfo info = new GiftPkgInfo();
            info.parseJsonObject(array.getJSONObject(i));
            packages.add(info);
        }
        return packages;
    }

    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        JsonUtil.put(json, "package_id", packageId);
        JsonUtil.put(json, "product_id", productId);
        JsonUtil.put(json, "iap_type", iapType);
        JsonUtil.put(json, "times", times);
        JsonUtil.put(json, "gold", gold);
        JsonUtil.put(json, "bonus_gold", bonusGold);
        JsonUtil.put(json, "discount", discount);
        JsonUtil.put(json, "need_times", needTimes);
        JsonUtil.put(json, "is_free", isFree);
        JsonUtil.put(json, "buy_status", buyStatus);
        JSONArray items = new JSONArray();
        for (GiftPkgItemInfo item : giftPkgItemInfos) items.put(item.toJsonObject());
        JsonUtil.put(json, "items", items);
        return json;
    }

    public boolean isFree() {
        return isFree;
    }

    /** True once the package has been bought (or claimed). */
    public boolean buyStatus() {
        return buyStatus;
    }

    /** The game's display price of the product, "" while the game has not sent it. */
    public String price() {
        String[] info = KGGiftStore.get().getConfig().findPriceInfoByProductId(productId);
        return info == null ? "" : info[0];
    }

    /** The price before the discount (percent off), "" without a discount or price. */
    public String originalPrice() {
        KGConfig config = KGGiftStore.get().getConfig();
        String[] info = config.findPriceInfoByProductId(productId);
        // A discount outside 1..99 gives no original price; at 100 the divisor 100 - discount
        // below would be zero.
        if (info == null || discount <= 0 || discount >= 100) return "";
        try {
            // Example: priceNum "4.99" at discount 50 gives 4.99 * 100 / 50 = 9.98, formatted with
            // Locale.US as "9.98" so the decimal point stays a dot whatever the device locale; the
            // config then fits that number into the display price.
            double original = Double.parseDouble(info[1]) * 100 / (100 - discount);
            return config.calculateOriginalPrice(info[0], info[1], String.format(Locale.US, "%.2f", original));
        } catch (NumberFormatException e) {
            return "";
        }
    }

    public String bonusGold() {
        // Both an absent bonus_gold ("") and "0" show nothing.
        if (TextUtils.isEmpty(bonusGold) || "0".equals(bonusGold)) return "";
        return StrUtil.format(UIUtil.getString(KGTools.getActivity(), "kg_gift_store__bonus_gold"), "{0}", bonusGold);
    }

    /** "Limit n" for a package that may be bought 0..99 more times, else "". */
    public String timesHint() {
        if (times < 0 || times > 99) return "";
        // Example: times 3 passes "3" in place of "{0}" in the kg_gift_store__limit_times string;
        // times 0 still shows a limit, for a bought-out package.
        return StrUtil.format(UIUtil.getString(KGTools.getActivity(), "kg_gift_store__limit_times"), "{0}", String.valueOf(times));
    }

    public String free() {
        return UIUtil.getString(KGTools.getActivity(), "kg_gift_store__free");
    }
}
