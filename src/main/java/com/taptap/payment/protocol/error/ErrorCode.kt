/*
 * Maps numeric payment error codes, small local values 1 to 8 and server values in the 100000
 * range, onto enum entries, and turns each entry into either a public TapPaymentResponseCode or a
 * display string. fromInt resolves a raw code to an entry. to() folds many entries into fewer
 * response codes, with ERROR as the fallback. toErrorText picks a string resource for entries that
 * have fixed wording and otherwise passes the caller's message through.
 */
@file:JvmName("ErrorCodeKt")

package com.taptap.payment.protocol.error

import android.content.Context
import com.taptap.payment.protocol.R
import com.taptap.payment.protocol.bean.TapPaymentResponseCode

/**
 * code is private and only fromInt reads it; every entry's value is distinct, so a lookup can
 * match at most one entry.
 */
enum class ErrorCode(private val code: Int) {
    UNKNOWN(100000),

    TIME_NOT_SYNC(1),
    NOT_LOGIN(2),
    PAYMENT_CANCEL(3),
    NETWORK_ERROR(4),
    NOT_SUPPORT_PAYMENT(5),

    PAYMENT_PARAMS_ERROR(6),
    PAYMENT_DOUBLE_CONFIRM_ERROR(7),
    PAYMENT_WECHAT_NOT_INSTALLED(8),

    INTERNAL_SERVER_ERROR(100023),
    SANDBOX_NOT_SUPPORT(100025),
    ITEM_NOT_FOUND(100001),
    ITEM_INFO_CHANGE(100017),
    REPEAT_PURCHASE_NON_CONSUMABLE_GOODS(100002),
    PAYMENT_TOO_MANY_REQUEST(100003),
    ORDER_NOT_FOUND(100004),

    ORDER_CREATE_FAILED(100005),

    /**
     * 订单超时
     */
    ORDER_TIMEOUT(100008),

    /**
     * 服务端验证错误
     */
    ORDER_VERIFY_ERROR(100018),

    REGION_NOT_EDITABLE(100007),

    /**
     * 请求过于频繁
     */
    RATE_LIMIT_EXCEEDED(100029),

    /**
     * 商品存在交易中断订单
     */
    PRODUCT_HAS_UNFINISHED_PURCHASE(100030),
    PAYMENT_FAILED(100021),
    PAYMENT_INVALID_REGION(100020),

    PAYMENT_RETURN_URL_NOT_FOUND(100028),

    /**
     * 重复支付
     */
    PAYMENT_ALREADY_PAID(100006),

    /**
     * 支付渠道返回未审核成功
     */
    ORDER_NOT_APPROVED(100024),

    PAYMENT_CURRENCY_CODE_NOT_SUPPORT(100026),
    ;

    /**
     * Several entries share one result, so the mapping can't be reversed: ORDER_TIMEOUT (100008)
     * and ORDER_NOT_FOUND (100004) both give BILLING_UNAVAILABLE, while entries that aren't
     * listed, such as UNKNOWN or PAYMENT_FAILED, reach the else branch and give ERROR.
     */
    fun to(): TapPaymentResponseCode {
        return when (this) {
            NETWORK_ERROR -> TapPaymentResponseCode.NETWORK_ERROR
            NOT_LOGIN -> TapPaymentResponseCode.NOT_LOGIN

            RATE_LIMIT_EXCEEDED, PAYMENT_TOO_MANY_REQUEST -> TapPaymentResponseCode.RATE_LIMIT_EXCEEDED
            ITEM_NOT_FOUND -> TapPaymentResponseCode.ITEM_UNAVAILABLE
            REPEAT_PURCHASE_NON_CONSUMABLE_GOODS, PRODUCT_HAS_UNFINISHED_PURCHASE -> TapPaymentResponseCode.ITEM_ALREADY_OWNED

            ORDER_NOT_FOUND, ORDER_CREATE_FAILED, ORDER_TIMEOUT, ORDER_VERIFY_ERROR -> TapPaymentResponseCode.BILLING_UNAVAILABLE
            NOT_SUPPORT_PAYMENT -> TapPaymentResponseCode.FEATURE_NOT_SUPPORTED
            INTERNAL_SERVER_ERROR -> TapPaymentResponseCode.SERVICE_UNAVAILABLE

            PAYMENT_ALREADY_PAID -> TapPaymentResponseCode.PAYMENT_ALREADY_PAID

            // A failed double confirmation is reported to callers as a user cancellation, not as
            // an error.
            PAYMENT_CANCEL, PAYMENT_DOUBLE_CONFIRM_ERROR -> TapPaymentResponseCode.USER_CANCELED

            else -> TapPaymentResponseCode.ERROR
        }
    }

    companion object {
        /**
         * Scans entries in declaration order and returns null when nothing matches, e.g.
         * fromInt(100017) gives ITEM_INFO_CHANGE but fromInt(9) gives null, so callers must handle
         * the null case.
         */
        fun fromInt(code: Int) = entries.firstOrNull { it.code == code }
    }

}

/**
 * 内部异常提供错误码的转化成展示的异常文案，提供通用的支付异常文案
 */
internal fun ErrorCode.toErrorText(
    message: String?,
    context: Context
): String {
    // Entries with fixed wording ignore message; any other entry returns message, or an empty
    // string when message is null, e.g. ITEM_NOT_FOUND with a null message yields "".
    return when (this) {
        ErrorCode.NETWORK_ERROR -> context.getString(R.string.page_purchase_on_network_error)
        ErrorCode.INTERNAL_SERVER_ERROR, ErrorCode.PAYMENT_PARAMS_ERROR -> context.getString(R.string.page_purchase_on_internal_server_error)
        ErrorCode.PAYMENT_TOO_MANY_REQUEST -> context.getString(R.string.page_purchase_on_too_many_request)
        ErrorCode.TIME_NOT_SYNC -> context.getString(R.string.page_purchase_on_time_not_sync)
        ErrorCode.SANDBOX_NOT_SUPPORT -> context.getString(R.string.page_purchase_on_sandbox_not_support)
        ErrorCode.PAYMENT_FAILED, ErrorCode.ORDER_NOT_APPROVED -> context.getString(R.string.page_purchase_on_payment_failed)
        ErrorCode.PAYMENT_CURRENCY_CODE_NOT_SUPPORT -> context.getString(R.string.page_purchase_on_payment_currency_code_not_support)
        ErrorCode.PAYMENT_CANCEL -> context.getString(R.string.page_purchase_on_payment_canceled)
        ErrorCode.PAYMENT_DOUBLE_CONFIRM_ERROR -> context.getString(R.string.double_confirm_payment_error)
        ErrorCode.PAYMENT_WECHAT_NOT_INSTALLED -> context.getString(R.string.wechat_pay_not_install)
        else -> message ?: ""
    }
}
