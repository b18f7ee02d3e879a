/*
 * Keeps one process-wide slot through which the Stripe result is passed back; each set replaces
 * the previous listener, null clears it, and get returns the latest.
 */
package com.taptap.payment.stripe

/**
 * StripeActivity's result for StripePayment: null when the confirm went through, else the failure.
 */
interface StripeResultInternalCallback {
    fun onResult(result: Throwable?)
}

private var callback: StripeResultInternalCallback? = null

fun setStripeResultCallback(resultCallback: StripeResultInternalCallback?) {
    callback = resultCallback
}

fun getStripeResultCallback(): StripeResultInternalCallback? = callback
