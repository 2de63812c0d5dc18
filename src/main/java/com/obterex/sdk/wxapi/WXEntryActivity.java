package com.obterex.sdk.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.obterex.sdk.social.wechat.ObterexWechatHelper;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

/**
 * The activity WeChat answers an auth request through (WeChat wants it at <package>.wxapi.WXEntryActivity):
 * it hands the auth code to the WeChat helper.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ObterexWechatHelper.getInstance().api.handleIntent(getIntent(), this);
    }

    @Override
    public void onResp(SendAuth.Resp resp) {
        ObterexWechatHelper.getInstance().onReceivedWechatAuthCode(resp.code);
        finish();
    }
}
