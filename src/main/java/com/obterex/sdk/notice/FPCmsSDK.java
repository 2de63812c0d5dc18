/*
 * Keeps the notice page's settings and shows at most one notice page over the current game
 * activity. init merges the game's arguments into one settings object that lasts for the process.
 * openNotice closes any page it holds, builds a new FPH5View, and turns the page's script calls
 * and its close into FPNoticeCallback calls. closeCms closes the held page and forgets it.
 */
package com.obterex.sdk.notice;

import android.app.Activity;
import android.content.Context;

import com.milavia.sdk.base.FunSdk;
import com.milavia.sdk.base.log.FunLog;
import com.milavia.sdk.base.utils.FunJson;
import com.milavia.sdk.base.utils.FunViewManager;
import com.obterex.sdk.notice.view.FPH5View;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The notice (CMS private message) page: init keeps the settings, openNotice shows one page above
 * the game, closeCms closes it.
 */
public final class FPCmsSDK {
    public static final int CODE_CLOSED = 0;
    public static final int CODE_OPEN_FAILED = -1;
    private static final FPCmsSDK sInstance = new FPCmsSDK();
    /**
     * Grows across init calls: a key given again overwrites its value, and keys not given again
     * stay.
     */
    private final JSONObject mSettings = new JSONObject();
    private FPH5View mNoticeView;

    private FPCmsSDK() {}

    public static FPCmsSDK getInstance() {
        return sInstance;
    }

    /** Keeps the game's settings and answers with all the settings now in force. */
    public void init(Context context, Map<String, Object> args, OnInitListener listener) {
        FunSdk.setAppContext(context);
        if (args != null) {
            for (Map.Entry<String, Object> entry : args.entrySet()) {
                FunJson.put(mSettings, entry.getKey(), entry.getValue());
            }
        }
        FunLog.i("[FPCmsSDK|init] settings: {0}", mSettings);
        if (listener != null) {
            listener.onInit(mSettings);
        }
    }

    /**
     * Shows the page at url in place of any open notice. "closeButtonForbid" "1" keeps a tap
     * outside the page from closing it.
     */
    public void openNotice(Context context, Map<String, String> params, String url, FPNoticeCallback callback) {
        FunSdk.setAppContext(context);
        Activity activity = FunSdk.getActivity();
        if (activity == null) {
            // callback is called without a null check here and in the page callbacks below, so it
            // must not be null.
            callback.onError(CODE_OPEN_FAILED, "no game activity to show the notice on");
            return;
        }
        closeCms();
        // The page is cancelable unless closeButtonForbid is exactly "1"; null params, a missing
        // key or "0" all leave it true.
        boolean cancelable = params == null || !"1".equals(params.get("closeButtonForbid"));
        // A one-slot array lets the callback below compare against its own view, which is only
        // known after create returns.
        final FPH5View[] opened = new FPH5View[1];
        opened[0] = FPH5View.create(activity, url, cancelable, new FPCmsCallback() {
            @Override
            public void onJavaScriptCallback(String method, Map<String, String> data) {
                JSONObject result = new JSONObject();
                FunJson.put(result, "method", method);
                // A call of method "share" with data {"id":"7"} reaches onResult as
                // {"method":"share","data":{"id":"7"}}; null data gives an empty data object.
                FunJson.put(result, "data", new JSONObject(data == null ? new HashMap<>() : data));
                callback.onResult(result);
            }

            @Override
            public void onClosed() {
                // If this page reports its close after a newer page has replaced it, this check
                // keeps the newer page's reference.
                if (mNoticeView == opened[0]) {
                    mNoticeView = null;
                }
                callback.onCancel(CODE_CLOSED, "notice closed");
            }
        });
        mNoticeView = opened[0];
        FunViewManager.showView(mNoticeView);
    }

    public void closeCms() {
        if (mNoticeView != null) {
            mNoticeView.closeCurrentView();
            mNoticeView = null;
        }
    }

    public interface OnInitListener {
        void onInit(JSONObject settings);
    }
}
