/*
 * Single-method callback through which a result is reported as a Throwable.
 */
package com.taptap.payment.braintree;

public interface BraintreeResultInternalCallback {
   void onResult(Throwable throwable);
}
