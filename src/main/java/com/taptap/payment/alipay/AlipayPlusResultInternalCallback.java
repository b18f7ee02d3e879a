/*
 * Single-method callback through which a result is reported as a Throwable.
 */
package com.taptap.payment.alipay;

public interface AlipayPlusResultInternalCallback {
    void onResult(Throwable throwable);
}
