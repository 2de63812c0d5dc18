package com.vk.api.sdk;

public final class R {
    private R() {}

    public static final class bool {
        public static final int com_vk_sdk_init_provider_enabled = 2131034115;

        private bool() {}
    }

    public static final class id {
        public static final int progress = 2131296914;
        public static final int webView = 2131297164;

        private id() {}
    }

    public static final class layout {
        public static final int vk_webview_auth_dialog = 2131493109;

        private layout() {}
    }

    public static final class string {
        public static final int vk_captcha_hint = 2131821423;
        public static final int vk_confirm = 2131821424;
        public static final int vk_message_login_error = 2131821425;
        public static final int vk_retry = 2131821426;

        private string() {}
    }

    public static final class style {
        public static final int VK_Transparent = 2131886630;

        private style() {}
    }
}
