/*
 * The holder's setter is private, so setBraintreeResultCallback is the only writer; null clears
 * the callback.
 */
package com.taptap.payment.braintree

/**
 * The PayPal activities report to BraintreePayment through this process-wide holder.
 */
var braintreeResultCallback: BraintreeResultInternalCallback? = null
    private set

fun setBraintreeResultCallback(resultCallback: BraintreeResultInternalCallback?) {
    braintreeResultCallback = resultCallback
}
