/*
 * Turns payment error codes into localized messages. explain maps several codes onto one shared
 * string resource each and sends every other code to a general purchase-failed message; it only
 * works once TapPaymentCoreStarter holds a context.
 */
package com.taptap.payment.core.exception

import android.content.Context

import com.taptap.payment.core.R
import com.taptap.payment.core.initializer.TapPaymentCoreStarter
import com.taptap.payment.protocol.error.IPaymentErrorConvert

object GenericErrorConvert : IPaymentErrorConvert {
    override fun explain(context: Context?, error: String): String {
        // The string comes from the context held by TapPaymentCoreStarter rather than the context
        // argument; if that weak reference is empty, the raw error code is returned unchanged.
        return TapPaymentCoreStarter.context?.let {
            it.getString(
                when (error) {
                    "USER_AMOUNT_EXCEED_LIMIT",
                    "PAYMENT_COUNT_EXCEED_LIMIT",
                    "PAYMENT_AMOUNT_EXCEED_LIMIT" -> {
                        R.string.payment_error_account_transaction_limit_exceeded
                    }

                    "USER_KYC_NOT_QUALIFIED",
                    "USER_PAYMENT_VERIFICATION_FAILED",
                    "USER_STATUS_ABNORMAL",
                    "RISK_REJECT" -> {
                        R.string.payment_error_account_anomaly
                    }

                    "USER_BALANCE_NOT_ENOUGH" -> {
                        R.string.payment_error_balance_is_insufficient
                    }

                    else -> {
                        // Any unlisted code lands here, an empty string included, so a code such
                        // as "TIMEOUT" gets the general payment-failed text.
                        R.string.page_purchase_on_payment_failed
                    }
                }

            )
        } ?: error
    }

    override fun name(): String {
        return "generic"
    }
}
