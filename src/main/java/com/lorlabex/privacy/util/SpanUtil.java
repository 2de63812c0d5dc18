package com.lorlabex.privacy.util;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;

public class SpanUtil {

    /**
     * Sets span on the first occurrence of target in text; an empty or absent target is ignored.
     */
    public static void appendSpan(SpannableString text, String target, Object span) {
        if (TextUtils.isEmpty(target)) return;
        int start = text.toString().indexOf(target);
        if (start < 0) return;
        text.setSpan(span, start, start + target.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
