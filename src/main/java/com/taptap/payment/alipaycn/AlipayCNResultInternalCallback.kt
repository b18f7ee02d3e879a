/*
 * A process-wide holder keeps one callback for this result; only setAlipayCNResultCallback writes
 * it, and null clears it.
 */
package com.taptap.payment.alipaycn

/**
 * The Alipay CN activities' result for AlipayCNPayment: null when Alipay did not fail, else the failure.
 */
interface AlipayCNResultInternalCallback {
    fun onResult(e: Throwable?)
}

var alipayCNResultCallback: AlipayCNResultInternalCallback? = null
    private set

fun setAlipayCNResultCallback(resultCallback: AlipayCNResultInternalCallback?) {
    alipayCNResultCallback = resultCallback
}
