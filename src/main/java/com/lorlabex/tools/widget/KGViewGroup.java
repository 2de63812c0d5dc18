package com.lorlabex.tools.widget;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class KGViewGroup extends RelativeLayout implements INativeWindow {
    private String windowGroup;
    private String windowIdentifier;

    public KGViewGroup(Context context) {
        super(context);
    }

    public void setWindowGroup(String group) {
        windowGroup = group;
    }

    public void setWindowIdentifier(String identifier) {
        windowIdentifier = identifier;
    }

    public String getWindowIdentifier() {
        return windowIdentifier;
    }

    @Override
    public void closeCurrentWindow() {
        if (getParent() != null) ((ViewGroup) getParent()).removeView(this);
    }
}
