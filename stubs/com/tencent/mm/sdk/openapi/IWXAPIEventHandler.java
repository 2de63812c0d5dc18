/* Stand-in for WeChat's IWXAPIEventHandler: the app's WXEntryActivity hears WeChat's answer through it. */
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelmsg.SendAuth;

public interface IWXAPIEventHandler {
    void onResp(SendAuth.Resp resp);
}
