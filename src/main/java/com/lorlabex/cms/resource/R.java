package com.lorlabex.cms.resource;

public final class R {

    private R() {
    }

    public static final class color {

        private color() {
        }

        public static final int kg_cms__back_translucent = 2131099954;
        public static final int kg_cms__gift_window_title = 2131099955;
        public static final int kg_cms__tab_text_no_selected = 2131099956;
        public static final int kg_cms__tab_text_selected = 2131099957;

    }

    public static final class drawable {

        private drawable() {
        }

        public static final int kg_cms__alipay = 2131231017;
        public static final int kg_cms__bg_toast = 2131231018;
        public static final int kg_cms__btn_back = 2131231019;
        public static final int kg_cms__btn_blue = 2131231020;
        public static final int kg_cms__btn_close = 2131231021;
        public static final int kg_cms__btn_close_2 = 2131231022;
        public static final int kg_cms__btn_popup_close = 2131231023;
        public static final int kg_cms__btn_red = 2131231024;
        public static final int kg_cms__btn_share = 2131231025;
        public static final int kg_cms__game_activity = 2131231026;
        public static final int kg_cms__gift_title_bg = 2131231027;
        public static final int kg_cms__gold_coin = 2131231028;
        public static final int kg_cms__gold_count_bg = 2131231029;
        public static final int kg_cms__icon_game_activity_bg = 2131231030;
        public static final int kg_cms__icon_pay_channel_bg = 2131231031;
        public static final int kg_cms__icon_small_gift_bg = 2131231032;
        public static final int kg_cms__popup_bg = 2131231033;
        public static final int kg_cms__popup_title_bg = 2131231034;
        public static final int kg_cms__red_point = 2131231035;
        public static final int kg_cms__small_gift = 2131231036;
        public static final int kg_cms__tab_off_1_left = 2131231037;
        public static final int kg_cms__tab_off_1_right = 2131231038;
        public static final int kg_cms__tab_off_2_left = 2131231039;
        public static final int kg_cms__tab_off_2_right = 2131231040;
        public static final int kg_cms__tab_on_1_left = 2131231041;
        public static final int kg_cms__tab_on_1_right = 2131231042;
        public static final int kg_cms__tab_on_2_left = 2131231043;
        public static final int kg_cms__tab_on_2_right = 2131231044;
        public static final int kg_cms__wechat = 2131231045;

    }
}
