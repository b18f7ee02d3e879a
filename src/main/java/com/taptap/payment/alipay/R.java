package com.taptap.payment.alipay;

public final class R {
    private R() {}

    public static final class string {
        public static final int alipay_payment_error_account_anomaly = 2131886175;
        public static final int alipay_payment_error_account_transaction_limit_exceeded = 2131886176;
        public static final int alipay_payment_error_balance_is_insufficient = 2131886177;

        private string() {}
    }
}
