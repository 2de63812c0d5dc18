/*
 * Builds and shows the privacy consent popup in one call, so callers supply only texts and click
 * listeners. The popup joins KGPrivacy's window group under KGLocalPrivacyPopView's id, and each
 * of its two buttons gets its own background asset from the common view assets.
 */
package com.lorlabex.privacy.util;

import android.view.Gravity;

import com.lorlabex.common.view.interfaces.OnKGClickListener;
import com.lorlabex.privacy.KGPrivacy;
import com.lorlabex.privacy.impl.view.KGLocalPrivacyPopView;

public class PopWindowUtil {

    /**
     * Shows a privacy popup with two buttons; centerMessage is set for a short confirmation text.
     */
    public static void showPrivacyView(String title,
                                       CharSequence content,
                                       boolean centerMessage,
                                       String firstBtnText,
                                       String secondBtnText,
                                       OnKGClickListener firstClickListener,
                                       OnKGClickListener secondClickListener) {
        KGLocalPrivacyPopView popView = new KGLocalPrivacyPopView();
        // The message is centered when centerMessage is true and start-aligned otherwise, for long
        // consent text; the first button takes the pop_btn_3 background and the second pop_btn_2.
        popView.setWindowGroupId(KGPrivacy.class.getName())
                .setWindowId(KGLocalPrivacyPopView.class.getName())
                .setTitleText(title)
                .setMessage(content)
                .setMessageGravity(centerMessage ? Gravity.CENTER : Gravity.START)
                .setFirstBtnBackground("android_asset://kg-common-view/sdk__pop_btn_3.png")
                .setFirstBtnText(firstBtnText)
                .setSecondBtnBackground("android_asset://kg-common-view/sdk__pop_btn_2.png")
                .setSecondBtnText(secondBtnText)
                .setFirstBtnClickListener(firstClickListener)
                .setSecondBtnClickListener(secondClickListener)
                .show();
    }
}
