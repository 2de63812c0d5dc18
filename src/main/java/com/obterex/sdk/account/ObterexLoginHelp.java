package com.obterex.sdk.account;

import com.obterex.sdk.ObterexCallback;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.account.views.WindowManager;
import com.lorlabex.tools.KGLog;

import org.json.JSONObject;

/**
 * Routes account calls to either the FP user center or the LorlaBex flow. The useUserCenter flag
 * from the user center config decides which.
 */
public class ObterexLoginHelp {
    private final static String LOG_TAG = ObterexLoginHelp.class.getSimpleName();

    private static ObterexLoginHelp helper;

    private boolean useUserCenter;

    public static synchronized ObterexLoginHelp getInstance() {
        if (helper == null) {
            helper = new ObterexLoginHelp();
        }
        return helper;
    }
    /**
     * A null or empty config selects the LorlaBex path, and a missing key reads as false via
     * optBoolean. While the flag is true, ObterexFpHelper is initialized again on every call.
     */
    public void init(JSONObject userCenterConfig) {
        if (userCenterConfig != null && userCenterConfig.length() > 0) {
            useUserCenter = userCenterConfig.optBoolean("useUserCenter");
            KGLog.i_F(LOG_TAG, "useUserCenter:{0}", useUserCenter);
            if (useUserCenter) {
                ObterexFpHelper.getInstance().initialize(userCenterConfig);
            }
        }else {
            // not configured
            useUserCenter = false;
        }
    }
    /*
    Returns whether the FP user center is used
     */
    public boolean useUserCenter(){
        return useUserCenter;
    }

    /**
     * Each entry point re-runs init with the current ObterexSdk.fpUserCenter, so routing follows
     * the latest config instead of the first one seen.
     */
    public void auth(String type, ObterexCallback callback){
        init(ObterexSdk.fpUserCenter);
        if(useUserCenter){
            ObterexFpHelper.getInstance().bind(type,callback);
        }else{
            ObterexLorlaBexHelper.getInstance().auth(type, callback);
        }
    }

    public void login(ObterexCallback callback){
        init(ObterexSdk.fpUserCenter);
        if ( useUserCenter){
            ObterexFpHelper.getInstance().login(callback);
        }else {
            ObterexLorlaBexHelper.getInstance().login(callback);
        }

    }

    public void verify(String fpToken, ObterexCallback callback) {
        init(ObterexSdk.fpUserCenter);
        if (useUserCenter){
            // On the user center path the token is passed to unBind, not to a verify call.
            ObterexFpHelper.getInstance().unBind(fpToken,callback);
        }else{
            ObterexLorlaBexHelper.getInstance().verify(fpToken,callback);
        }
    }

    public void showUserCenter(){
        init(ObterexSdk.fpUserCenter);
        if(useUserCenter){
            ObterexFpHelper.getInstance().openUserCenter();
        }else {
            WindowManager.getInstance().showUserCenter();
        }
    }

    private ObterexLoginHelp() {
    }
}
