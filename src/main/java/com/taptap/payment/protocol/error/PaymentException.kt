/*
 * Wraps an ErrorCode and a message as an exception and converts it to a TapPaymentResult whose
 * code comes from ErrorCode.to(); the Throwable constructor keeps only the cause's message, or an
 * empty string.
 */
package com.taptap.payment.protocol.error

import com.taptap.payment.protocol.bean.TapPaymentResponseCode
import com.taptap.payment.protocol.bean.TapPaymentResult

class PaymentException(val code: ErrorCode, message: String) : Exception(message) {
    constructor(code: ErrorCode, error: Throwable) : this(code, error.message ?: "")

    fun to(): TapPaymentResult {
        return TapPaymentResult(
            code.to(),
            this.message
        )
    }

    override fun toString(): String {
        return "PaymentException(code=$code, message=$message)"
    }
}
