// Stand-in for Braintree Android v4's PayPalAccountNonce (billing SDK, not rebuilt): the tokenized account.
package com.braintreepayments.api;

public class PayPalAccountNonce {

    private final String nonce;

    PayPalAccountNonce(String nonce) {
        this.nonce = nonce;
    }

    public String getString() {
        return nonce;
    }
}
