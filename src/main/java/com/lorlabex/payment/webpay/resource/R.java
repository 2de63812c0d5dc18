package com.lorlabex.payment.webpay.resource;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int kg_pay__bg = 2131231048;
        public static final int kg_pay__close = 2131231049;
    }
}
