package com.lorlabex.cms.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The apps that can take a share from the CMS windows.
 */
public final class ShareUtil {
    private ShareUtil() {
    }

    /** The activities that take ACTION_SEND of a picture (withImage) or of text. */
    public static List<ActivityInfo> getShareTargetInfo(Activity act, boolean withImage) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType(withImage ? "image/*" : "text/plain");
        List<ActivityInfo> targets = new ArrayList<>();
        for (ResolveInfo info : act.getPackageManager().queryIntentActivities(intent, 0)) {
            if (info.activityInfo != null) targets.add(info.activityInfo);
        }
        return targets;
    }
}
