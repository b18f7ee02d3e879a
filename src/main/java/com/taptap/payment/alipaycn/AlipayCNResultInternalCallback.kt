package com.taptap.payment.alipaycn

/**
 * The Alipay CN activities' result for AlipayCNPayment: null when Alipay did not fail, else the failure.
 */
interface AlipayCNResultInternalCallback {
    fun onResult(e: Throwable?)
}

private var callback: AlipayCNResultInternalCallback? = null

val alipayCNResultCallback: AlipayCNResultInternalCallback?
    get() = callback

fun setAlipayCNResultCallback(resultCallback: AlipayCNResultInternalCallback?) {
    callback = resultCallback
}
