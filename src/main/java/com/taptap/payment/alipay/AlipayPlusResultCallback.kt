/*
 * Only setAlipayPlusResultCallback can replace the holder, since its setter is private; passing
 * null clears it.
 */
package com.taptap.payment.alipay

/**
 * AlipayPlusActivity reports to AlipayPlusPayment through this process-wide holder.
 */
var alipayPlusResultCallback: AlipayPlusResultInternalCallback? = null
  private set

fun setAlipayPlusResultCallback(resultCallback: AlipayPlusResultInternalCallback?) {
  alipayPlusResultCallback = resultCallback
}
