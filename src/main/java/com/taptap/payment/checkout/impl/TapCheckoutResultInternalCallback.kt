/*
 * The setter takes only a non-null callback, so once installed the holder is never cleared, only
 * replaced.
 */
package com.taptap.payment.checkout.impl

interface TapCheckoutResultInternalCallback {
    fun onResult(checkoutResult: CheckoutResult)
}

/**
 * Process-wide holder: TapTapCheckOut.open installs the callback before it starts PaymentActivity,
 * which hands every result to it.
 */
var tapCheckoutResultCallback: TapCheckoutResultInternalCallback? = null
    private set

fun setTapCheckoutResultCallback(callback: TapCheckoutResultInternalCallback) {
    tapCheckoutResultCallback = callback
}
