/*
 * Turns a payment error code into readable text: two known codes get their own Braintree strings,
 * and any other code gets the generic payment-failed string.
 */
package com.taptap.payment.braintree.convert

import android.content.Context
import com.taptap.payment.braintree.R
import com.taptap.payment.protocol.R as protocolR
import com.taptap.payment.protocol.error.IPaymentErrorConvert

object BraintreeErrorConvert : IPaymentErrorConvert {

    override fun name(): String = "braintree"

    /**
     * A null context returns the raw code, so explain(null, "payment_failed") gives
     * "payment_failed".
     */
    override fun explain(context: Context?, error: String): String {
        return context
            ?.getString(
                when (error) {
                    "insufficient_funds" -> R.string.braintree_paypal_payment_error_balance_is_insufficient
                    "payment_failed" -> R.string.braintree_paypal_payment_error_failed
                    else -> protocolR.string.page_purchase_on_payment_failed
                }
            ) ?: error
    }
}
