package com.lorlabex.giftstore.data;

/**
 * A tab of gift package chains (windowType 1).
 */
public class GiftPkgTabInfo extends TabInfo {
}
