/*
 * Decides whether the CN privacy dialog must be shown and reports the outcome as a JSON string of
 * code and message. updatePrivacy fetches the server config and caches it in SharedPreferences.
 * openLocalPrivacy compares the cached version and timestamp with the last agreed ones, then shows
 * the first-time dialog or the update dialog, or reports code 0 at once. Both dialogs use
 * showPrivacyView: agreeing stores the version and time, and refusing leads to openSecondConfirm,
 * where confirming reports code -1.
 */
package com.lorlabex.privacy;

import android.app.Activity;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.lorlabex.common.view.KGHintView;
import com.lorlabex.common.view.interfaces.OnKGClickListener;
import com.lorlabex.privacy.data.PrivacyBean;
import com.lorlabex.privacy.impl.view.KGLocalPrivacyPopView;
import com.lorlabex.privacy.impl.view.KGPrivacyWebView;
import com.lorlabex.privacy.net.ApiManager;
import com.lorlabex.privacy.util.SpanUtil;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.SPUtil;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.http.Callback;
import com.lorlabex.tools.http.KGResponse;
import com.lorlabex.tools.widget.INativeWindow;

import org.json.JSONArray;
import org.json.JSONObject;

public enum KGCNPrivacyInternal {
    INSTANCE;
    /**
     * openLocalPrivacy sets this on each call, and the dialog listeners read it only when clicked.
     * A later call therefore sends the result of dialogs still on screen to the newer callback.
     */
    private PrivacyCallback privacyCallback;

    public void openLocalPrivacy(PrivacyCallback privacyCallback) {
        this.privacyCallback = privacyCallback;

        Activity activity = KGTools.getActivity();

        String privacyConfig = SPUtil.getStr(activity, Constant.PRIVACY_CONFIG_SP);

        // -1 means there is no cached config. It can never exceed a saved positive version, so
        // without a config no update dialog appears.
        long version = -1;
        long timestamp = -1;

        if (!TextUtils.isEmpty(privacyConfig)) {
            JSONObject privacyConfigJson = JsonUtil.buildJSONObject(privacyConfig);

            version = privacyConfigJson.optInt("version", -1);
            timestamp = privacyConfigJson.optLong("timestamp", -1);
        }

        // Both default to -1 when the user has never agreed. showPrivacyView stores the timestamp
        // in seconds.
        long lastSavePrivacyVersion = SPUtil.getLong(activity, Constant.LAST_PRIVACY_VERSION_SP, -1);

        long lastAgreeTimeStamp = SPUtil.getLong(activity, Constant.LAST_AGREE_TIMESTAMP_SP, -1);

        // No agreed version saved yet: show the first-time dialog
        boolean needFirstPrivacy = lastSavePrivacyVersion <= 0;
        if (needFirstPrivacy) {
            openFirstPrivacy();
        } else {
            // Both conditions must hold. Example: saved version 1 agreed at time 300. A cached
            // config with version 2 and timestamp 500 shows the update dialog, while version 2
            // with timestamp 200 falls through to code 0.
            boolean needUpdatePrivacy = version > lastSavePrivacyVersion && timestamp > lastAgreeTimeStamp;
            if (needUpdatePrivacy) {
                openUpdatePrivacy(privacyConfig);
            } else {
                // Reported synchronously, with no dialog shown.
                this.privacyCallback.onPrivacyCallback(getResult(0, "allowed!"));
            }
        }

    }

    /**
     * Builds the first-time dialog from local string resources and the three fixed links.
     * Accepting it records DEFAULT_PRIVACY_VERSION, so later calls skip the first-time branch.
     */
    private void openFirstPrivacy() {
        Activity activity = KGTools.getActivity();

        String title = UIUtil.getString(activity, "kg_privacy_policy_cn_title_new");
        String content = UIUtil.getString(activity, "kg_privacy_policy_cn_content_new");
        String refuseText = UIUtil.getString(activity, "kg_privacy_policy_cn_refuse");
        String agreeText = UIUtil.getString(activity, "kg_privacy_policy_cn_agree");

        SpannableString spanContent = new SpannableString(content);

        // Each label gets two spans: a ClickableSpan that opens its page in a KGPrivacyWebView,
        // and a colour span. Setting the highlight colour to transparent keeps the tapped link
        // from being painted with a selection highlight.
        SpanUtil.appendSpan(spanContent, Constant.USER_AGREEMENT, new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                ((TextView) widget).setHighlightColor(Color.TRANSPARENT);
                KGTools.showKGView(new KGPrivacyWebView(KGTools.getActivity(), Constant.USER_AGREEMENT_URL));
            }
        });
        SpanUtil.appendSpan(spanContent, Constant.USER_AGREEMENT, new ForegroundColorSpan(Color.parseColor("#4081cc")));

        SpanUtil.appendSpan(spanContent, Constant.PRIVACY_POLICY, new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                ((TextView) widget).setHighlightColor(Color.TRANSPARENT);
                KGTools.showKGView(new KGPrivacyWebView(KGTools.getActivity(), Constant.PRIVACY_POLICY_URL));
            }
        });
        SpanUtil.appendSpan(spanContent, Constant.PRIVACY_POLICY, new ForegroundColorSpan(Color.parseColor("#4081cc")));


        SpanUtil.appendSpan(spanContent, Constant.CHILD_PROTECTION, new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                ((TextView) widget).setHighlightColor(Color.TRANSPARENT);
                KGTools.showKGView(new KGPrivacyWebView(KGTools.getActivity(), Constant.CHILD_PROTECTION_URL));
            }
        });
        SpanUtil.appendSpan(spanContent, Constant.CHILD_PROTECTION, new ForegroundColorSpan(Color.parseColor("#4081cc")));

        showPrivacyView(title, spanContent, refuseText, agreeText, Constant.DEFAULT_PRIVACY_VERSION);


    }

    /**
     * Expects the cached config to hold "version", a required "content" string and an optional
     * "privacy" array, whose items PrivacyBean turns into a label and a link. If "content" is
     * missing, getString throws and control passes to the catch below.
     */
    private void openUpdatePrivacy(String privacyConfig) {
        try {

            Activity activity = KGTools.getActivity();

            JSONObject privacyConfigJson = JsonUtil.buildJSONObject(privacyConfig);

            long version = privacyConfigJson.optLong("version", -1);

            String csContent = privacyConfigJson.getString("content");

            SpannableString spanContent = new SpannableString(csContent);

            JSONArray privacyArray = privacyConfigJson.optJSONArray("privacy");

            if (privacyArray != null) {
                for (int i = 0; i < privacyArray.length(); i++) {
                    JSONObject privacyJson = privacyArray.optJSONObject(i);
                    PrivacyBean privacyBean = new PrivacyBean(privacyJson);
                    // Items with an empty label are skipped, so only labelled items become links.
                    if (!TextUtils.isEmpty(privacyBean.getValue())) {
                        SpanUtil.appendSpan(spanContent, privacyBean.getValue(), new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {
                                ((TextView) widget).setHighlightColor(Color.TRANSPARENT);
                                KGTools.showKGView(new KGPrivacyWebView(KGTools.getActivity(), privacyBean.getLink()));
                            }
                        });
                        SpanUtil.appendSpan(spanContent, privacyBean.getValue(), new ForegroundColorSpan(Color.parseColor("#4081cc")));
                    }
                }
            }

            String title = UIUtil.getString(activity, "kg_privacy_policy_update_cn_title_new");
            String refuseText = UIUtil.getString(activity, "kg_privacy_policy_cn_refuse");
            String agreeText = UIUtil.getString(activity, "kg_privacy_policy_cn_agree");

            // The server's version is passed on so that agreeing stores it, and the update check
            // in openLocalPrivacy stops firing for this config.
            showPrivacyView(title, spanContent, refuseText, agreeText, version);

        } catch (Exception e) {
            // Any failure while building the dialog reports code 0, so the caller goes on as if
            // the user had agreed, and nothing is stored.
            KGLog.e("[sdk-log-privacy]", "openUpdatePrivacy：" + e.toString());
            this.privacyCallback.onPrivacyCallback(getResult(0, "allow!"));
        }
    }

    /**
     * Shows the two-button dialog shared by the first-time and update flows. The first button
     * opens the second confirmation without closing this dialog. The second button closes it,
     * reports code 0, then writes the version and the current time in seconds that
     * openLocalPrivacy compares on its next run.
     */
    private void showPrivacyView(String title,
                                 CharSequence spanContent,
                                 String refuseText,
                                 String agreeText,
                                 long version) {
        Activity activity = KGTools.getActivity();
        // Group and window ids come from class names, and openSecondConfirm uses the same pair.
        KGLocalPrivacyPopView kgLocalPrivacyPopView = new KGLocalPrivacyPopView();
        kgLocalPrivacyPopView.setWindowGroupId(KGPrivacy.class.getName())
                .setWindowId(KGLocalPrivacyPopView.class.getName())
                .setTitleText(title)
                .setFirstBtnBackground("android_asset://kg-common-view/sdk__pop_btn_3.png")
                .setFirstBtnText(refuseText)
                .setSecondBtnBackground("android_asset://kg-common-view/sdk__pop_btn_2.png")
                .setSecondBtnText(agreeText)
                .setMessage(spanContent)
                .setFirstBtnClickListener(new OnKGClickListener<KGHintView>() {
                    @Override
                    public void onClick(KGHintView window, View view) {
                        openSecondConfirm(version);
                    }
                })
                .setSecondBtnClickListener(new OnKGClickListener<KGHintView>() {
                    @Override
                    public void onClick(KGHintView window, View view) {
                        window.closeCurrentWindow();
                        privacyCallback.onPrivacyCallback(getResult(0, "allowed!"));
                        SPUtil.putSync(activity, Constant.LAST_PRIVACY_VERSION_SP, version);
                        SPUtil.putSync(activity, Constant.LAST_AGREE_TIMESTAMP_SP, System.currentTimeMillis() / 1000);
                    }
                }).show();
    }

    /**
     * Confirmation shown after a refusal. Cancel closes only this window; confirm closes it and
     * reports code -1. Neither button touches the saved version or time, so the next
     * openLocalPrivacy call reaches the same decision.
     */
    private void openSecondConfirm(long version) {

        Activity activity = KGTools.getActivity();
        KGLocalPrivacyPopView kgLocalPrivacyPopView = new KGLocalPrivacyPopView();
        kgLocalPrivacyPopView.setWindowGroupId(KGPrivacy.class.getName())
                .setWindowId(KGLocalPrivacyPopView.class.getName())
                .setTitleText(UIUtil.getString(activity, "kg_privacy_policy_cn_tip"))
                .setMessage(UIUtil.getString(activity, "kg_privacy_policy_cn_second_content"))
                .setMessageGravity(Gravity.CENTER)
                .setFirstBtnBackground("android_asset://kg-common-view/sdk__pop_btn_3.png")
                .setFirstBtnText(UIUtil.getString(activity, "kg_privacy_policy_cn_cancel"))
                .setSecondBtnBackground("android_asset://kg-common-view/sdk__pop_btn_2.png")
                .setSecondBtnText(UIUtil.getString(activity, "kg_privacy_policy_cn_ok"))
                .setFirstBtnClickListener(new OnKGClickListener<KGHintView>() {
                    @Override
                    public void onClick(KGHintView window, View view) {
                        window.closeCurrentWindow();
                    }
                })
                .setSecondBtnClickListener(new OnKGClickListener() {
                    @Override
                    public void onClick(INativeWindow window, View view) {
                        window.closeCurrentWindow();
                        privacyCallback.onPrivacyCallback(getResult(-1, "disagree!"));
                    }
                }).show();
    }

    /**
     * For example, getResult(-1, "disagree!") returns a JSON object string with code -1 and
     * message "disagree!".
     */
    protected String getResult(int code, String message) {
        JSONObject result = JsonUtil.put(
                "code", code);
        JsonUtil.put(result, "message", message);
        return result.toString();
    }

    /**
     * Fetches the CN config through ApiManager.updateCnPrivacy. When the response code is 0, it
     * caches the "ret" object under PRIVACY_CONFIG_SP for openLocalPrivacy. Errors and non-zero
     * codes are only logged, any earlier cached config stays in place, and no PrivacyCallback is
     * called.
     */
    public void updatePrivacy(String version) {

        Activity activity = KGTools.getActivity();

        ApiManager.updateCnPrivacy(new Callback() {
            @Override
            public void onResponse(KGResponse response) {
                try {
                    KGLog.d("[sdk-log-privacy]", "updateCnPrivacy onResponse:" + response.toString());

                    JSONObject resp = response.toJSONObject();
                    int code = resp.optInt("code", -1);
                    if (code == 0) {
                        // A code-0 response without "ret" throws here, and the catch only logs it.
                        JSONObject ret = resp.getJSONObject("ret");
                        SPUtil.putSync(activity, Constant.PRIVACY_CONFIG_SP, ret.toString());
                    }

                } catch (Exception e) {
                    KGLog.d("[sdk-log-privacy]", "updateCnPrivacy|exception:" + e.toString());

                }
            }

            @Override
            public void onError(KGResponse response) {
                KGLog.d("[sdk-log-privacy]", "updateCnPrivacy|onError:" + response.toString());

            }
        });
    }
}
