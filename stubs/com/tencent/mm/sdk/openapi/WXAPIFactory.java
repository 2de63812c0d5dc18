/*
 * Stand-in for WeChat's WXAPIFactory and the WeChat app behind it (WeChat sign-in is a service not rebuilt
 * here). The stand-in app has a WeChat user signed in (signedInUser); it answers an auth request by starting
 * the game's <package>.wxapi.WXEntryActivity with an auth code that names that user and the app id, which
 * the stand-in WeChat web API (com.obterex.stub.WechatHandler) exchanges for an access token.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.tencent.mm.sdk.modelmsg.SendAuth;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class WXAPIFactory {
    /** The WeChat user signed in to the WeChat app on this device. */
    public static String signedInUser = "wechat-player";

    public static IWXAPI createWXAPI(final Context context, final String appId) {
        return new IWXAPI() {
            private String registered;

            @Override
            public boolean registerApp(String id) {
                registered = id;
                return true;
            }

            @Override
            public boolean isWXAppInstalled() {
                return true;
            }

            @Override
            public boolean sendReq(SendAuth.Req req) {
                String code = Base64.encodeToString((registered + ":" + signedInUser + ":" + UUID.randomUUID()).getBytes(StandardCharsets.UTF_8),
                        Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
                context.startActivity(new Intent().setClassName(context, context.getPackageName() + ".wxapi.WXEntryActivity")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("code", code).putExtra("state", req.state));
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                SendAuth.Resp resp = new SendAuth.Resp();
                resp.code = intent.getStringExtra("code");
                resp.state = intent.getStringExtra("state");
                handler.onResp(resp);
                return true;
            }
        };
    }
}
