/*
 * Turns a payment error code string into a localized, user-facing message. Several risk and
 * account-status codes share one message, and the three limit codes share another. Any other code
 * falls back to the shared generic payment-failed text. When no context is given, the raw code is
 * returned as it is.
 */
package com.taptap.payment.alipay.convert

import android.content.Context
import com.taptap.payment.alipay.R
import com.taptap.payment.protocol.error.IPaymentErrorConvert

internal object AlipayErrorConvert : IPaymentErrorConvert {

    /**
     * Identifier under which this converter reports itself through the interface.
     */
    override fun name(): String {
        return "alipay_plus"
    }

    override fun explain(context: Context?, error: String): String {
        // The `when` chooses only a resource id. With a null context the safe call yields null, so
        // the elvis returns `error` unchanged: `explain(null, "RISK_REJECT")` gives "RISK_REJECT".
        return context?.getString(
            when (error) {
                //非法交易-风险拦截
                "RISK_REJECT",
                //用户和会员付款主体信息验证未通过。
                "USER_PAYMENT_VERIFICATION_FAILED",
                //付款方账户状态异常
                "USER_STATUS_ABNORMAL",
                //用户和会员付款主体KYC等级不足
                "USER_KYC_NOT_QUALIFIED" -> {
                    //抱歉，此笔交易出现异常，请您稍后重试或使用其他付款方式
                    R.string.alipay_payment_error_account_anomaly
                }
                //付款方余额不足
                "USER_BALANCE_NOT_ENOUGH" -> {
                    // Only this code maps to the insufficient-balance message.
                    R.string.alipay_payment_error_balance_is_insufficient
                }
                //用户和会员付款主体超过支付限额
                "USER_AMOUNT_EXCEED_LIMIT" -> {
                    //抱歉，此笔交易未通过风控，可登录 app 查看风控规则或咨询钱包客服
                    R.string.alipay_payment_error_account_transaction_limit_exceeded
                }
                //支付请求中的金额超过支付限额
                "PAYMENT_AMOUNT_EXCEED_LIMIT" -> {
                    //支付总金额已经超过付款人支付限额
                    R.string.alipay_payment_error_account_transaction_limit_exceeded
                }
                //用户和会员付款主体累计支付次数超过支付限额
                "PAYMENT_COUNT_EXCEED_LIMIT" -> {
                    // User, amount and count limit codes all resolve to the same transaction-limit
                    // resource, so a user cannot tell them apart.
                    R.string.alipay_payment_error_account_transaction_limit_exceeded
                }

                else -> com.taptap.payment.protocol.R.string.page_purchase_on_payment_failed
            },
        ) ?: error
    }
}
