/*
 * Runs the global privacy check. openGlobalPrivacy reads the caller's JSON params, stores a
 * KGConfig on the KGPrivacy singleton, and asks the server for the privacy texts, sending the
 * version the user last agreed to. If the server's version is newer, openFirstPrivacy shows a
 * dialog whose texts, links and button labels all come from the response. Otherwise, or on
 * failure, the result goes straight to KGPrivacy.handlePrivacyCallback: 0 for agreement, -1 for a
 * confirmed refusal, 1 when already agreed, 2 for server or parameter errors.
 */
package com.lorlabex.privacy;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.lorlabex.common.view.interfaces.OnKGClickListener;
import com.lorlabex.privacy.data.PrivacyBean;
import com.lorlabex.privacy.impl.view.KGPrivacyWebView;
import com.lorlabex.privacy.net.ApiManager;
import com.lorlabex.privacy.util.PopWindowUtil;
import com.lorlabex.privacy.util.SpanUtil;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.SPUtil;
import com.lorlabex.tools.http.Callback;
import com.lorlabex.tools.http.KGResponse;
import com.lorlabex.tools.widget.INativeWindow;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public enum KGGlobalPrivacyInternal {
    INSTANCE;

    public void openGlobalPrivacy(String params) {

        try {

            JSONObject jsonObject = JsonUtil.buildJSONObject(params);

            String gameId = jsonObject.optString("gameId");
            String baseUrl = jsonObject.optString("baseUrl");
            String fpid = jsonObject.optString("fpid");
            String language = jsonObject.optString("language");
            String pkgChannel = jsonObject.optString("pkg_channel");

            // The config is replaced on every call, before the request is sent. optString turns
            // missing keys into empty strings.
            KGPrivacy.getInstance().mConfig = new KGConfig(baseUrl, gameId, fpid, language);
            KGPrivacy.getInstance().mConfig.setPkgChannel(pkgChannel);

            // This is 0 when the user has never agreed, so any server version of 1 or more shows
            // the dialog. It is sent as a string.
            long localVersion = SPUtil.getLong(KGTools.getActivity(), Constant.GLOBAL_PRIVACY_VERSION_SP, Constant.GLOBAL_DEFAULT_PRIVACY_VERSION);

            ApiManager.getGlobalPrivacy(baseUrl, gameId, language, pkgChannel, localVersion + "", new Callback() {
                @Override
                public void onResponse(KGResponse response) {
                    try {
                        KGLog.i("[sdk-log-privacy]", "[ApiManager|getUserPrivacy|onResponse]==> ", response.string());

                        JSONObject result = response.toJSONObject();

                        // A non-zero or missing code reports 2, with the raw response appended to
                        // the message.
                        if (result.optInt("code", -1) == 0) {
                            JSONObject ret = result.getJSONObject("ret");

                            JSONArray privacyArray = ret.optJSONArray("privacy");
                            List<PrivacyBean> list = new ArrayList<>();
                            if (privacyArray != null && privacyArray.length() != 0) {
                                for (int i = 0; i < privacyArray.length(); i++) {
                                    PrivacyBean bean = new PrivacyBean(privacyArray.optJSONObject(i));
                                    list.add(bean);
                                }
                            }

                            // optLong defaults to 0, so a response without a version never exceeds
                            // the stored value and reports code 1. Example: stored 0 and server 3
                            // shows the dialog; after agreeing, 3 is stored, and a later response
                            // with version 3 reports code 1.
                            long version = ret.optLong("version");
                            String content = ret.optString("content");

                            String popTitle = ret.optString("pop_title");
                            String popAgree = ret.optString("pop_agree");
                            String popDisagree = ret.optString("pop_disagree");

                            String confirmContent = ret.optString("confirm_content");
                            String confirmDo = ret.optString("confirm_do");
                            String confirmCancel = ret.optString("confirm_cancel");


                            // 判断版本
                            if (version > localVersion) {
                                // The first listener handles the disagree button. It opens a
                                // confirmation built from the confirm_* texts and leaves this
                                // dialog open.
                                openFirstPrivacy(popTitle, content, popDisagree, popAgree, list, new OnKGClickListener() {
                                    @Override
                                    public void onClick(INativeWindow window, View view) {

                                        // The first button, labelled confirm_cancel, only closes
                                        // the confirmation and leaves the privacy dialog open. The
                                        // second, confirm_do, closes the confirmation and reports
                                        // -1.
                                        PopWindowUtil.showPrivacyView(popTitle, confirmContent, true, confirmCancel, confirmDo,
                                                new OnKGClickListener() {
                                                    @Override
                                                    public void onClick(INativeWindow window, View view) {
                                                        window.closeCurrentWindow();
                                                    }
                                                },
                                                new OnKGClickListener() {
                                                    @Override
                                                    public void onClick(INativeWindow window, View view) {
                                                        window.closeCurrentWindow();

                                                        KGPrivacy.getInstance().handlePrivacyCallback(-1, "disagree!");
                                                    }
                                                });
                                    }
                                }, new OnKGClickListener() {
                                    @Override
                                    public void onClick(INativeWindow window, View view) {
                                        // The agree button reports 0 before closing the dialog and
                                        // storing the version.
                                        KGPrivacy.getInstance().handlePrivacyCallback(0, "agree privacy");

                                        window.closeCurrentWindow();

                                        // This becomes localVersion for the next
                                        // openGlobalPrivacy request.
                                        SPUtil.putLong(KGTools.getActivity(), Constant.GLOBAL_PRIVACY_VERSION_SP, version);
                                    }
                                });


                            } else {
                                // The server version is not newer than the stored one, so no
                                // dialog is shown and code 1 is reported.
                                KGPrivacy.getInstance().handlePrivacyCallback(1, "already allowed!");

                            }
                        } else {
                            KGPrivacy.getInstance().handlePrivacyCallback(2, "server error!" + response.toString());

                        }
                    } catch (Exception e) {
                        // Any exception while reading the response, such as a code-0 reply without
                        // "ret", reports 2.
                        KGLog.e("[sdk-log-privacy]", "[ApiManager|getUserPrivacy|onResponse|Exception] ==> ", e);
                        KGPrivacy.getInstance().handlePrivacyCallback(2, "server error!");

                    }
                }

                @Override
                public void onError(KGResponse response) {
                    KGLog.e("[sdk-log-privacy]", "[openPrivacy|getUserPrivacy|onError]==>" + response.toString());
                    // Transport failures report the same code and message as a malformed response.
                    KGPrivacy.getInstance().handlePrivacyCallback(2, "server error!");
                }
            });

        } catch (Exception e) {
            // Catches exceptions raised in this method while reading params or issuing the
            // request; the callbacks handle their own failures.
            KGLog.e("[sdk-log-privacy]", "[openPrivacy] ==> param error!" + params, e);
            KGPrivacy.getInstance().handlePrivacyCallback(2, "param error!");
        }
    }

    /**
     * disagreeText labels the first button and agreeText the second.
     */
    private void openFirstPrivacy(String title,
                                  CharSequence csContent,
                                  String disagreeText,
                                  String agreeText,
                                  List<PrivacyBean> list,
                                  OnKGClickListener firstClickListener,
                                  OnKGClickListener secondClickListener) {


        // In list order, each bean gets a ClickableSpan that opens its link in a KGPrivacyWebView
        // and a colour span on its value.
        SpannableString spanContent = new SpannableString(csContent);

        for (int i = 0; i < list.size(); i++) {
            PrivacyBean privacyBean = list.get(i);

            SpanUtil.appendSpan(spanContent, privacyBean.getValue(), new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    ((TextView) widget).setHighlightColor(Color.TRANSPARENT);
                    KGTools.showKGView(new KGPrivacyWebView(KGTools.getActivity(), privacyBean.getLink()));
                }
            });
            SpanUtil.appendSpan(spanContent, privacyBean.getValue(), new ForegroundColorSpan(Color.parseColor("#4081cc")));
        }

        // The title, marked text and button labels come straight from the server response, and the
        // two listeners decide what each button does.
        PopWindowUtil.showPrivacyView(title,
                spanContent,
                false,
                disagreeText,
                agreeText,
                firstClickListener,
                secondClickListener);

    }
}
