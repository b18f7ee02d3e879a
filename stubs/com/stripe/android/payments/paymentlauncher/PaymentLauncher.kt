// Stand-in for Stripe Android's PaymentLauncher and PaymentResult (billing SDK, not rebuilt). A confirm
// answers Canceled, as a payment that did not go through; only a test that sets `answer` gets another result.
package com.stripe.android.payments.paymentlauncher

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.stripe.android.model.ConfirmPaymentIntentParams

sealed class PaymentResult {
    object Completed : PaymentResult()
    object Canceled : PaymentResult()
    class Failed(val throwable: Throwable) : PaymentResult()
}

class PaymentLauncher private constructor(private val callback: (PaymentResult) -> Unit) {

    /** The confirmation screen's result arrives later on the main thread, as the real launcher's does. */
    fun confirm(params: ConfirmPaymentIntentParams) {
        // Params are ignored: no network call or Stripe screen, only the preset answer.
        val result = answer
        answer = PaymentResult.Canceled
        Handler(Looper.getMainLooper()).post { callback(result) }
    }

    companion object {
        /** Test-only: the result of the next confirm; afterwards it is Canceled again. */
        @JvmStatic
        var answer: PaymentResult = PaymentResult.Canceled

        /**
         * Ignores everything but the callback.
         */
        fun create(
            activity: Activity,
            publishableKey: String,
            stripeAccountId: String?,
            callback: (PaymentResult) -> Unit
        ) = PaymentLauncher(callback)
    }
}
