/*
 * Builds a bottom sheet over a translucent cover. setShareData fills it with a title and a
 * horizontally scrolling row of buttons, one per share activity. A button tap builds an
 * ACTION_SEND intent for that exact activity from the stored title, text and picture, starts it,
 * and closes the window with the target's package name. A tap on the cover outside the sheet
 * closes the window with no data. The picture is attached only if setPhotoPreferred was called
 * before the button is tapped.
 */
package com.lorlabex.cms.views;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.widget.KGViewGroup;

import java.io.File;
import java.util.List;

/**
 * The share panel: one button per app that takes a share. A tap sends the title, the text (a
 * link) and, when the picture is preferred, the picture to that app; the window then closes with
 * the app's package name as its data (null when closed without a choice).
 */
public class KGShareView extends KGViewGroup {
    /**
     * Kept so the package manager, the content resolver and startActivity can be reached after
     * construction.
     */
    private final Activity mActivity;
    private final LinearLayout targetsRow;
    private final TextView tvTitle;
    /**
     * Only setPhotoPreferred sets this and nothing clears it, so once it is set, every later share
     * from this view tries to attach the picture.
     */
    private boolean photoPreferred;
    private String title, text;
    private File picture;

    public KGShareView(Activity act) {
        super(act);
        mActivity = act;
        setBackgroundColor(UIUtil.getColor(act, "kg_tools__translucent"));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeCurrentWindow();
            }
        });
        int pad = UIUtil.dp2px(act, 12);
        LinearLayout panel = new LinearLayout(act);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(Color.WHITE);
        panel.setPadding(pad, pad, pad, pad);
        // Clickable, so taps inside the sheet are consumed here and never reach the cover's
        // listener, which would close the window.
        panel.setClickable(true);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(ALIGN_PARENT_BOTTOM);
        addView(panel, lp);

        tvTitle = new TextView(act);
        tvTitle.setTextColor(Color.DKGRAY);
        tvTitle.setTextSize(16);
        panel.addView(tvTitle);
        HorizontalScrollView scroll = new HorizontalScrollView(act);
        targetsRow = new LinearLayout(act);
        scroll.addView(targetsRow);
        panel.addView(scroll);
    }

    /** Sends the picture itself rather than only the link. */
    public void setPhotoPreferred() {
        photoPreferred = true;
    }

    /**
     * Stores the share contents for share() and adds one button per target, in the list's order.
     * Each button shows the activity's label, or its package name when the label is empty.
     */
    public void setShareData(String title, String text, File pic, List<ActivityInfo> targets) {
        this.title = title;
        this.text = text;
        this.picture = pic;
        tvTitle.setText(title);
        PackageManager pm = mActivity.getPackageManager();
        int pad = UIUtil.dp2px(mActivity, 12);
        for (final ActivityInfo target : targets) {
            TextView button = new TextView(mActivity);
            CharSequence label = target.loadLabel(pm);
            button.setText(TextUtils.isEmpty(label) ? target.packageName : label);
            button.setTextColor(Color.DKGRAY);
            button.setGravity(Gravity.CENTER);
            button.setPadding(pad, pad, pad, pad);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    share(target);
                }
            });
            targetsRow.addView(button);
        }
    }

    private void share(ActivityInfo target) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // Naming the exact package and activity sends the intent straight to the chosen target,
        // with no chooser.
        intent.setClassName(target.packageName, target.name);
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // The picture is sent only when it is preferred and present; with a null picture the
        // intent goes out as text/plain even after setPhotoPreferred.
        if (photoPreferred && picture != null) {
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, pictureUri());
            // The read grant lets the receiving app open the content Uri.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent.setType("text/plain");
        }
        // If the target fails to start, for example when no such activity is found, the failure is
        // only logged and the window still closes below with the target's package name.
        try {
            mActivity.startActivity(intent);
        } catch (Exception e) {
            KGLog.w("[sdk-log-cms]", "[KGShareView|share]==> share to " + target.packageName + " failed", e);
        }
        closeCurrentWindow(target.packageName);
    }

    /** A content Uri from the media store (another app may not read a file of ours), else the file's. */
    private Uri pictureUri() {
        try {
            // insertImage copies the file into the media store and returns its content Uri as a
            // string, or null when it fails. A null result or an exception falls back to the plain
            // file Uri.
            String uri = MediaStore.Images.Media.insertImage(mActivity.getContentResolver(), picture.getPath(), picture.getName(), title);
            if (uri != null) return Uri.parse(uri);
        } catch (Exception e) {
            KGLog.w("[sdk-log-cms]", "[KGShareView|pictureUri]==> media store insert failed", e);
        }
        return Uri.fromFile(picture);
    }

    public static void showShareView(Activity act, KGShareView view) {
        KGTools.showKGView(act, view);
    }
}
