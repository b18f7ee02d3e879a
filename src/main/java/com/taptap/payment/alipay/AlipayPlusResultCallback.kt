package com.taptap.payment.alipay

/**
 * AlipayPlusActivity reports to AlipayPlusPayment through this process-wide holder.
 */
private var callback: AlipayPlusResultInternalCallback? = null

val alipayPlusResultCallback: AlipayPlusResultInternalCallback?
  get() = callback

fun setAlipayPlusResultCallback(resultCallback: AlipayPlusResultInternalCallback?) {
  callback = resultCallback
}
