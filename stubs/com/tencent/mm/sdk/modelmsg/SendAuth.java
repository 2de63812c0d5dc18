/* Stand-in for WeChat's SendAuth messages (WeChat sign-in is a service not rebuilt here): the auth request and its answer. */
package com.tencent.mm.sdk.modelmsg;

public final class SendAuth {
    public static class Req {
        public String scope;
        public String state;
    }

    public static class Resp {
        public int errCode;
        public String code;
        public String state;
    }
}
