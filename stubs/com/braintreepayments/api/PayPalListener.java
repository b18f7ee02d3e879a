// Stand-in for Braintree Android v4's PayPalListener (billing SDK, not rebuilt).
package com.braintreepayments.api;

public interface PayPalListener {
    void onPayPalSuccess(PayPalAccountNonce payPalAccountNonce);

    void onPayPalFailure(Exception error);
}
