/*
 * Each checkout ends as cancel, success with its transaction, or failure with a response code and
 * debug text.
 */
package com.taptap.payment.checkout.impl

import com.taptap.payment.protocol.bean.TapPaymentResponseCode
import com.taptap.payment.protocol.bean.TapTapTransaction

/**
 * The outcome of one checkout page. extra is filled by PaymentActivity from the checkout params.
 */
sealed class CheckoutResult {
    /**
     * Declared on the base, so all three outcomes carry it.
     */
    var extra: String? = null

    class Cancel : CheckoutResult()

    class Succeed(val tapTapTransaction: TapTapTransaction) : CheckoutResult()

    class Failed(val tapPaymentResponseCode: TapPaymentResponseCode, message: String) : CheckoutResult() {
        val debugMessage: String = message
    }
}
