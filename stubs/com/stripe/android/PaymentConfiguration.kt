// Stand-in for Stripe Android's PaymentConfiguration (billing SDK, not rebuilt): holds the publishable key.
package com.stripe.android

import android.content.Context

class PaymentConfiguration private constructor(val publishableKey: String) {

    companion object {
        private var instance: PaymentConfiguration? = null

        /**
         * Context is ignored; Stripe also persists the key.
         */
        fun init(context: Context, publishableKey: String) {
            instance = PaymentConfiguration(publishableKey)
        }
    }
}
