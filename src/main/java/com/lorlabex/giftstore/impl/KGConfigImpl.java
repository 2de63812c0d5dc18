package com.lorlabex.giftstore.impl;

import androidx.collection.ArrayMap;

import com.lorlabex.giftstore.KGConfig;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The config of this build: the user the game sends, the prices of its IAP list and the config
 * keys beyond baseUrl (CDN paths, layout direction, the first user).
 */
public class KGConfigImpl extends KGConfig {
    /** Product id to {"price","priceNum","currency"} JSON, from the game's IAP lists. */
    public ArrayMap<String, String> iapConfig = new ArrayMap<>();
    private JSONObject user = new JSONObject();

    /** Adds the given keys to the user. */
    @Override
    public void updateUserInfo(JSONObject userInfo) {
        try {
            for (Iterator<String> it = userInfo.keys(); it.hasNext(); ) {
                String key = it.next();
                user.put(key, userInfo.get(key));
            }
        } catch (JSONException ignored) {
        }
        applyUser();
    }

    /** Replaces the user. */
    @Override
    public void parseUserInfo(JSONObject userInfo) {
        user = userInfo;
        applyUser();
    }

    private void applyUser() {
        this.userInfo = user.toString();
        this.cityLevel = user.optString("cityLevel");
    }

    /**
     * The game's IAP list: {"method":..., "parameters":{"iapList":[{"productId","price","priceNum",
     * "currency"}]}}. The app store's prices win: a default list fills only products without one.
     */
    @Override
    public void setIapConfig(JSONObject message) {
        boolean appStore = "setAppStoreIapList".equals(message.optString("method"));
        JSONObject parameters = message.optJSONObject("parameters");
        JSONArray list = parameters == null ? null : parameters.optJSONArray("iapList");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            if (item == null) continue;
            String productId = item.optString("productId");
            if (appStore || !iapConfig.containsKey(productId)) iapConfig.put(productId, item.toString());
        }
    }

    /** {display price, price number, currency} of the product, or null without a price. */
    @Override
    public String[] findPriceInfoByProductId(String productId) {
        String raw = productId == null ? null : iapConfig.get(productId);
        if (raw == null) return null;
        try {
            JSONObject item = new JSONObject(raw);
            return new String[]{item.optString("price"), item.optString("priceNum"), item.optString("currency")};
        } catch (JSONException e) {
            return null;
        }
    }

    /** The display price with its number replaced by the calculated one ("$4.99" to "$9.98"). */
    @Override
    public String calculateOriginalPrice(String price, String priceNum, String beCalculated) {
        if (price == null || priceNum == null || priceNum.isEmpty() || !price.contains(priceNum)) return beCalculated;
        return price.replace(priceNum, beCalculated);
    }

    @Override
    public void initConfigDiff(JSONObject data) throws JSONException {
        cdnPath4Img = data.optString("cdnPath4Img");
        cdnPath4Zip = data.optString("cdnPath4Zip");
        isLtr = data.optBoolean("isLtr", true);
        JSONObject user = data.optJSONObject("userInfo");
        if (user != null) parseUserInfo(user);
    }
}
