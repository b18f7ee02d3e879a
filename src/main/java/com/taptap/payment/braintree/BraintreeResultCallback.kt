package com.taptap.payment.braintree

/**
 * The PayPal activities report to BraintreePayment through this process-wide holder.
 */
private var callback: BraintreeResultInternalCallback? = null

val braintreeResultCallback: BraintreeResultInternalCallback?
    get() = callback

fun setBraintreeResultCallback(resultCallback: BraintreeResultInternalCallback?) {
    callback = resultCallback
}
