/*
 * Runs the WeChat login for the SDK through one lazily created shared instance. initialize reads
 * app_id and app_key from the config and registers an IWXAPI handle. login stores the caller's
 * callback and sends an authorization request to the WeChat app. When the resulting code reaches
 * onReceivedWechatAuthCode, two chained GET requests follow: the first trades the code for an
 * access token and openid, and the second uses them to fetch the profile. The profile becomes a
 * SocialUser whose JSON goes to loginCallback.onSuccess, and each failure along the chain reports
 * WechatGetUserDataFailed through the same callback.
 */
package com.obterex.sdk.social.wechat;

import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obterex.sdk.ObterexCallback;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.bi.ObterexBi;
import com.obterex.sdk.internal.ObterexStringRequest;
import com.obterex.sdk.social.BaseSocialHelper;
import com.obterex.sdk.social.SocialUser;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.NetworkUtils;
import com.lorlabex.tools.KGLog;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONObject;

/**
 * ObterexWechatHelper.java ==> Obterex SDK 微信相关接口实现类
 */
public final class ObterexWechatHelper extends BaseSocialHelper {

    // 类静态常量
    private final static String LOG_TAG = ObterexWechatHelper.class.getSimpleName();

    // 属性
    private static ObterexWechatHelper instance;
    /**
     * App id and secret are static, so every instance shares them and both request URLs read them;
     * they stay null until initialize gets past its config parsing.
     */
    private static String APP_ID = null;
    private static String APP_SECRET = null;
    /**
     * Created in initialize and dereferenced by login, so login must not run before initialize has
     * succeeded.
     */
    public IWXAPI api = null;
    private SocialUser user;
    /**
     * Filled as the chain proceeds: authCode when the code arrives, then authToken and authOpenId
     * after the token exchange; authToken is also stored in the SocialUser.
     */
    private String authCode = null;
    private String authToken = null;
    private String authOpenId = null;
    /**
     * Set by login and read by every asynchronous result handler below; a later login replaces it,
     * so results of an earlier chain reach the newest callback.
     */
    public ObterexCallback loginCallback = null;

    // =============================================================================================
    // 引入
    // =============================================================================================

    /**
     * 获取 ObterexWechatHelper 实例
     *
     * @return ObterexWechatHelper -- ObterexWechatHelper 实例
     */
    public static ObterexWechatHelper getInstance() {
        // Creation is lazy and unsynchronized; the instance made by the first call is the one all
        // later calls share.
        if (instance == null) {
            instance = new ObterexWechatHelper();
        }
        return instance;
    }

    // =============================================================================================
    // 生命周期
    // =============================================================================================

    /**
     * 初始化
     *
     * @param config     -- 各网络平台的配置项集合
     */
    @Override
    public void initialize(JSONObject config) throws Exception {
        // 判断是否已初始化
        if (isHelperInitialized()) {
            // A second call keeps the existing IWXAPI and config; the flag is set only at the very
            // end, so a call that threw part way will run again next time.
            return;
        }
        KGLog.i(LOG_TAG, "ObterexWechatHelper initialize config = " + config.toString());

        // parsing config info
        APP_ID = config.getString("app_id");
        // getString throws when a key is missing, and the check below rejects empty values, so
        // after this block both values are non-empty or initialize has thrown.
        APP_SECRET = config.getString("app_key");
        if (TextUtils.isEmpty(APP_ID) || TextUtils.isEmpty(APP_SECRET)) {
            throw new Exception("wechar appid or appkey not set");
        }
        KGLog.e(LOG_TAG, "appid" + APP_ID);
        // The handle is bound to the activity current at initialization and registered under the
        // same app id before any request is sent through it.
        api = WXAPIFactory.createWXAPI(ContextUtils.getCurrentActivity(), APP_ID);
        api.registerApp(APP_ID);

        // 标记初始化
        this.helperConfig = config;
        this.helperInitialized = true;
    }

    @Override
    public void logout() {

    }

    @Override
    public boolean isUserLoggedIn() {
        // Returns true unconditionally; no WeChat session state is consulted.
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        KGLog.i(LOG_TAG, "ObterexWechatHelper onActivityResult = " + requestCode + " " + resultCode);
    }

    /**
     * 获取社交平台名称
     *
     * @return String -- 社交平台名称
     */
    @Override
    public String getPlatformName() {
        return "wx";
    }

    @Override
    public void login(ObterexCallback callback) {
        KGLog.i(LOG_TAG, "ObterexWechatHelper login.");
        this.loginCallback = callback;
        // Without the WeChat app the user sees a toast and the callback gets
        // WechatGetUserDataFailed at once, with no request sent.
        if (!api.isWXAppInstalled()) {
            Toast.makeText(ContextUtils.getCurrentActivity(), "请安装微信客户端", Toast.LENGTH_LONG).show();
            callback.onError(ObterexError.WechatGetUserDataFailed);
        } else {
            SendAuth.Req req = new SendAuth.Req();
            // The snsapi_userinfo scope lets the token obtained later read the profile at the
            // userinfo endpoint; the state value is fixed and this class never checks it on
            // return.
            req.scope = "snsapi_userinfo";
            req.state = "fp_wechat_sdk";
            api.sendReq(req);
        }
    }

    public void onReceivedWechatAuthCode(String code) {

        KGLog.i(LOG_TAG, "setWechatAuthCode code = " + code);

        this.authCode = code;
        // A null code is stored but starts no request, so this path sends neither success nor
        // error to loginCallback.
        if (code != null) {
            requestWechatTokenWithCode(code);
        }
    }

    public void requestWechatTokenWithCode(String code) {

        String url = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=" + APP_ID + "&secret=" + APP_SECRET + "&code=" + code + "&grant_type=authorization_code";

        KGLog.i(LOG_TAG, "requestWechatTokenWithCode appid = " + APP_ID);

        ObterexStringRequest tokenRequest = new ObterexStringRequest(Request.Method.GET,
                url,
                null,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        KGLog.i(LOG_TAG, "requestWechatTokenWithCode response = " + response);
                        // The raw body is handed on unparsed, so a reply without a token fails in
                        // getWechatUserInfo rather than here.
                        getWechatUserInfo(response);
                        return;
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (loginCallback != null) {
                            loginCallback.onError(ObterexError.WechatGetUserDataFailed);
                        }
                        ObterexBi.getInstance().traceSDKLogEvent(ObterexBi.SDKLogLevel.error, "[ObterexWechatHelper] requestWechatTokenWithCode onErrorResponse error = " + error.toString());
                    }
                });
        // 20000 ms is 20 seconds; the profile request below uses the same limit.
        tokenRequest.setTimeoutMillis(20000);
        NetworkUtils.add(tokenRequest);
    }

    public void getWechatUserInfo(String response) {
        try {
            JSONObject result = new JSONObject(response);
            // A body lacking access_token or openid makes getString throw, and the outer catch
            // turns that into WechatGetUserDataFailed.
            this.authToken = result.getString("access_token");
            this.authOpenId = result.getString("openid");

            String url = "https://api.weixin.qq.com/sns/userinfo?openid=" + this.authOpenId + "&access_token=" + this.authToken;

            KGLog.i(LOG_TAG, "getWechatUserInfo url = " + url);

            ObterexStringRequest userInfoRequest = new ObterexStringRequest(Request.Method.GET,
                    url,
                    null,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {

                                // Turns each char back into one ISO-8859-1 byte and decodes those
                                // bytes as UTF-8; if the body had been decoded as Latin-1, this
                                // restores multibyte text, e.g. the chars U+00C3 U+00A9 become
                                // bytes C3 A9 and then "é".
                                String resp = new String(response.getBytes("ISO-8859-1"), "UTF-8");


                                KGLog.i(LOG_TAG, "getWechatUserInfo response = " + resp);

                                JSONObject userInfoJsonObj = new JSONObject(resp);

                                // A missing openid, nickname, sex or headimgurl throws into the
                                // inner catch, so the callback gets an error instead of a partial
                                // user.
                                String userId = userInfoJsonObj.getString("openid");
                                String userName = userInfoJsonObj.getString("nickname");

                                KGLog.i(LOG_TAG, "getWechatUserInfo userName = " + userName);

                                String gender = userInfoJsonObj.getString("sex");
                                String avatarUrl = userInfoJsonObj.getString("headimgurl");
                                String friendsInfo = "";
                                // friendsInfo is always empty here, and the token stored with the
                                // user is the one from the exchange step.
                                user = new SocialUser(userId, avatarUrl, userName, gender, friendsInfo, authToken);
                                KGLog.i(LOG_TAG, "Wechat get user info user.toJson = " + user.toJson());
                                if (loginCallback != null) {

                                    loginCallback.onSuccess(user.toJson());
                                }
                            } catch (Exception e) {
                                // This catch covers parsing of the profile reply and logs it as
                                // onResponse2; the outer catch covers the token reply as
                                // onResponse1, and both report the same error code.
                                if (loginCallback != null) {
                                    loginCallback.onError(ObterexError.WechatGetUserDataFailed);
                                }
                                ObterexBi.getInstance().traceSDKLogEvent(ObterexBi.SDKLogLevel.error, "[ObterexWechatHelper] getWechatUserInfo onResponse2 exception");
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (loginCallback != null) {
                                loginCallback.onError(ObterexError.WechatGetUserDataFailed);
                            }
                            ObterexBi.getInstance().traceSDKLogEvent(ObterexBi.SDKLogLevel.error, "[ObterexWechatHelper] getWechatUserInfo onErrorResponse = " + error.toString());
                        }
                    });
            userInfoRequest.setTimeoutMillis(20000);
            NetworkUtils.add(userInfoRequest);
        } catch (Exception e) {
            // Reached when the token body is not JSON or lacks a field, before the profile request
            // is queued, so only one error report is made for that chain.
            if (loginCallback != null) {
                loginCallback.onError(ObterexError.WechatGetUserDataFailed);
            }
            e.printStackTrace();
            ObterexBi.getInstance().traceSDKLogEvent(ObterexBi.SDKLogLevel.error, "[ObterexWechatHelper] getWechatUserInfo onResponse1 exception");
        }
    }
}
