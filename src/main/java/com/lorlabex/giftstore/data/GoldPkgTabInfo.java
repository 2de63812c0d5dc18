package com.lorlabex.giftstore.data;

/**
 * A tab of gold packages (windowType 3).
 */
public class GoldPkgTabInfo extends TabInfo {
}
