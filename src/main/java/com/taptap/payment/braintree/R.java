package com.taptap.payment.braintree;

public final class R {
    private R() {}

    public static final class id {
        public static final int close = 2131296438;
        public static final int loading = 2131296654;
        public static final int main = 2131296660;
        public static final int retry = 2131296804;
        public static final int web_view = 2131297030;

        private id() {}
    }

    public static final class string {
        public static final int braintree_activity_payment_loading_failed = 2131886199;
        public static final int braintree_paypal_payment_error_balance_is_insufficient = 2131886200;
        public static final int braintree_paypal_payment_error_failed = 2131886201;

        private string() {}
    }

    public static final class style {
        public static final int Theme = 2131952180;
        public static final int Theme_International = 2131952209;
        public static final int WindowStyle = 2131952738;
        public static final int WindowStyle_Fullscreen = 2131952739;
        public static final int WindowStyle_NoActionBar = 2131952740;
        public static final int WindowStyle_NoTitleBar = 2131952741;
        public static final int WindowStyle_Translucent = 2131952742;
        public static final int WindowStyle_Translucent_Fullscreen = 2131952743;
        public static final int WindowStyle_Translucent_NoActionBar = 2131952744;
        public static final int WindowStyle_Translucent_NoTitleBar = 2131952745;

        private style() {}
    }

    public static final class drawable {
        public static final int tap_braintree_activity_background = 2131165487;
        public static final int tap_braintree_icon_retry = 2131165488;
        public static final int taptap_loading_international = 2131165492;

        private drawable() {}
    }

    public static final class layout {
        public static final int activity_braintree_web = 2131492893;

        private layout() {}
    }
}
