/*
 * Maps a Result that produced no transaction to a PaymentException, keeping any PaymentException
 * it already holds.
 */
package com.taptap.payment.core.payments

import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException

internal fun resolveMissingTransactionError(
    result: Result<*>,
    fallbackMessage: String,
): PaymentException = result.exceptionOrNull().let { error ->
    when (error) {
        is PaymentException -> error
        // A successful Result gives just fallbackMessage; any other throwable has its string form
        // appended to it.
        null -> PaymentException(ErrorCode.PAYMENT_FAILED, fallbackMessage)
        else -> PaymentException(ErrorCode.PAYMENT_FAILED, "$fallbackMessage $error")
    }
}
