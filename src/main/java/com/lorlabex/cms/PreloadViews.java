package com.lorlabex.cms;

import com.lorlabex.cms.views.KGBrowserView;
import com.lorlabex.cms.views.KGGiftView;
import com.lorlabex.cms.views.KGPopWebView;

import java.util.LinkedList;

/**
 * The CMS windows made ahead of time (the page starts loading before the game opens it) and the
 * popups that the init answer queued.
 */
public class PreloadViews {
    public KGGiftView mGiftView;
    public KGBrowserView mAnniversaryView;
    public KGBrowserView mActivityView;
    /** The next popup, already loading. */
    public KGPopWebView mPopWebView;
    /** Ids of the popups after it. */
    public final LinkedList<String> popViewIds = new LinkedList<>();

    public boolean hasPopWebView() {
        return mPopWebView != null;
    }

    public boolean hasPopViewIds() {
        return !popViewIds.isEmpty();
    }

    void clear() {
        mGiftView = null;
        mAnniversaryView = null;
        mActivityView = null;
        mPopWebView = null;
        popViewIds.clear();
    }
}
