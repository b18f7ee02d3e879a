@file:JvmName("ErrorCodeKt")

package com.taptap.payment.protocol.error

import android.content.Context
import com.taptap.payment.protocol.R

/**
 * 内部异常提供错误码的转化成展示的异常文案，提供通用的支付异常文案
 */
internal fun ErrorCode.toErrorText(
    message: String?,
    context: Context
): String {
    // Only these codes get localized text. Every other code shows the given message, or an empty
    // string when it is null. Parameter errors share the server-error text.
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
