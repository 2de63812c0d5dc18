/*
 * Bridges a notice (CMS) component to the wrapper layer. attachBaseContext reads the close-button
 * option from the init JSON. cmsInit and cmsOpenUrl then start the component against the game
 * activity's application context. Every outcome is reported through
 * BaseWrapperManager.wrapperCallback under module "cms". The single instance keeps the parsed
 * Config between calls, so attachBaseContext has to run before cmsOpenUrl, which reads it.
 */
package com.obterex.sdk.fpx.cms;

import android.content.Context;

import com.milavia.sdk.base.log.FunLog;
import com.milavia.sdk.base.utils.FunJson;
import com.milavia.sdk.base.utils.thread.ThreadUtil;
import com.obterex.sdk.fpx.core.base.ActivityStackManager;
import com.obterex.sdk.fpx.core.wrapper.BaseWrapperManager;
import com.obterex.sdk.notice.FPCmsSDK;
import com.obterex.sdk.notice.FPNoticeCallback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class CmsPocker extends CmsTemplate {
    /**
     * Null until attachBaseContext runs, and replaced with a fresh Config each time
     * attachBaseContext is called.
     */
    private Config mCmsConfig;

    /**
     * Created eagerly when the class loads; getInstance only logs and returns it.
     */
    private static final CmsPocker sInstance = new CmsPocker();

    public static CmsPocker getInstance() {
        FunLog.v("---------- CmsNotice  ----------");
        return sInstance;
    }

    @Override
    public void attachBaseContext(Context base, String initArgsJsonStr) {
        FunLog.v("---------- CmsNotice | attachBaseContext ----------");
        mCmsConfig = new Config();

        // The option sits under the "extr" object of the init JSON; when the key is absent the
        // value defaults to "0".
        JSONObject extraInfoObj = FunJson.optJObject(FunJson.toJObject(initArgsJsonStr), "extr");
        mCmsConfig.closeButtonForbid = FunJson.optString(extraInfoObj, "closeButtonForbid", "0");
    }

    @Override
    public void init() {
        super.init();
        FunLog.v("---------- CmsNotice | init ----------");
    }


    public void cmsInit(Map<String, Object> args) {
        FunLog.v("---------- CmsNotice | cmsInit ----------");
        // The component's settings are passed on as data with code 1 and method name "cmsInit".
        FPCmsSDK.getInstance().init(ActivityStackManager.getInstance().getGameActivity().getApplicationContext(),
            args, settings -> BaseWrapperManager.getInstance().wrapperCallback(
                    "cms", "cmsInit",
                    1, "from CMS H5", settings));
    }

    @Override
    public void open(Map<String, Object> args) {
        FunLog.v("---------- ObterexNotice | open ----------");
    }

    public void cmsOpenUrl(Map<String, Object> args) {
        FunLog.v("---------- ObterexNotice | cmsOpenUrl ----------");

        // Opening the notice is posted to the UI thread. The "url" value is cast to String, so a
        // non-string value there throws ClassCastException inside the posted task.
        ThreadUtil.runOnUI(() -> {
            String linkUrl = (String) args.get("url");

            Map<String, String> optionalParams = new HashMap<>();
            // Forwards the flag read in attachBaseContext; this dereference needs mCmsConfig to
            // have been set first.
            optionalParams.put("closeButtonForbid", mCmsConfig.closeButtonForbid);
            FPCmsSDK.getInstance().openNotice(ActivityStackManager.getInstance().getGameActivity()
                    .getApplicationContext(), optionalParams, linkUrl, new FPNoticeCallback() {
                // Only onResult reports code 1 with the result as data. Error, cancel and
                // forbidden pass on the component's own code and message with null data, which
                // wrapperCallback turns into an empty "data" string.
                @Override
                public void onError(int code, String message) {
                    BaseWrapperManager.getInstance().wrapperCallback("cms", "cmsOpenUrl",
                            code, message, null);

                }

                @Override
                public void onResult(JSONObject result) {
                    BaseWrapperManager.getInstance().wrapperCallback("cms", "cmsOpenUrl",
                            1, "from CMS H5", result);
                }

                @Override
                public void onCancel(int code, String message) {
                    BaseWrapperManager.getInstance().wrapperCallback("cms", "cmsOpenUrl",
                            code, message, null);
                }

                @Override
                public void onForbidden(int code, String message) {
                    BaseWrapperManager.getInstance().wrapperCallback("cms", "cmsOpenUrl",
                            code, message, null);
                }
            });
        });
    }

    public void cmsClose(Map<String, Object> args) {
        FunLog.v("---------- ObterexNotice | cmsClose ----------");

        ThreadUtil.runOnUI(() -> {
            // Closing also runs on the UI thread; the args map is not read.
            FPCmsSDK.getInstance().closeCms();
        });
    }


    //公共属性

    @Override
    public String getName() {
        return "cms notice";
    }

    @Override
    public String getVersion() {
        return "0.0.1";
    }

}
