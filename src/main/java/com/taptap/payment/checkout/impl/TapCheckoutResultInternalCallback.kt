package com.taptap.payment.checkout.impl

interface TapCheckoutResultInternalCallback {
    fun onResult(checkoutResult: CheckoutResult)
}

/**
 * Process-wide holder: TapTapCheckOut.open installs the callback before it starts PaymentActivity,
 * which hands every result to it.
 */
private var checkoutResultCallback: TapCheckoutResultInternalCallback? = null

val tapCheckoutResultCallback: TapCheckoutResultInternalCallback?
    get() = checkoutResultCallback

fun setTapCheckoutResultCallback(callback: TapCheckoutResultInternalCallback) {
    checkoutResultCallback = callback
}
