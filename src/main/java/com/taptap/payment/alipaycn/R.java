package com.taptap.payment.alipaycn;

public final class R {
    private R() {}

    public static final class drawable {
        public static final int tap_alipay_activity_background = 2131165486;

        private drawable() {}
    }

    public static final class id {
        public static final int web_view = 2131297030;

        private id() {}
    }

    public static final class layout {
        public static final int activity_alipay_web = 2131492892;

        private layout() {}
    }
}
