package com.lorlabex.giftstore.utils;

import android.text.TextUtils;
import android.view.ViewGroup;

import com.lorlabex.giftstore.KGGiftStore;
import com.lorlabex.giftstore.data.GiftPkgItemInfo;
import com.lorlabex.giftstore.impl.views.PropDetailsView;
import com.lorlabex.giftstore.impl.views.PropPkgDetailsView;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Countdown and gold texts, and the details of a tapped item.
 */
public final class Util {
    private Util() {
    }

    /**
     * Shows the details of an item over the parent, next to the tapped cell; the details of what
     * it may hold when it has a rate list. When the game shows its own tips for the item (tips 1),
     * the game is asked instead.
     */
    public static void showPropDetailsView(ViewGroup parent, int[] locationInWindow, GiftPkgItemInfo info) {
        if (KGGiftStore.get().callbackTips(info)) return;
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        if (info.getItemPropInfos() != null && !info.getItemPropInfos().isEmpty()) {
            parent.addView(new PropPkgDetailsView(parent.getContext(), locationInWindow, info), lp);
        } else {
            parent.addView(new PropDetailsView(parent.getContext(), locationInWindow, info), lp);
        }
    }

    public static void appendCountdown(StringBuilder out, int seconds, int maxDays) {
        appendCountdown(out, seconds, maxDays, false);
    }

    /**
     * Appends a countdown: "HH:MM:SS" under a day, "Nd HH:MM" (with seconds when withSeconds)
     * beyond. Nothing for a time that is over or more than maxDays away.
     */
    public static void appendCountdown(StringBuilder out, int seconds, int maxDays, boolean withSeconds) {
        if (seconds <= 0) return;
        int days = seconds / 86400;
        if (days > maxDays) return;
        int h = seconds % 86400 / 3600, m = seconds % 3600 / 60, s = seconds % 60;
        if (days == 0) {
            out.append(String.format(Locale.US, "%02d:%02d:%02d", h, m, s));
        } else if (withSeconds) {
            out.append(String.format(Locale.US, "%dd %02d:%02d:%02d", days, h, m, s));
        } else {
            out.append(String.format(Locale.US, "%dd %02d:%02d", days, h, m));
        }
    }

    /** The prefix and the gold with thousands separators ("Gold +12,000"); text that is no number stays as it is. */
    public static String formatGold(String gold, String prefix) {
        if (TextUtils.isEmpty(gold)) return prefix + "0";
        try {
            return prefix + NumberFormat.getIntegerInstance(Locale.US).format(Long.parseLong(gold.trim()));
        } catch (NumberFormatException e) {
            return prefix + gold;
        }
    }
}
