// Stand-in for Braintree Android v4's PayPalCheckoutRequest (billing SDK, not rebuilt): a one-time payment.
package com.braintreepayments.api;

public class PayPalCheckoutRequest extends PayPalRequest {

    private final String amount;
    private String currencyCode;

    /**
     * Amount and currency are only stored; nothing here sends them anywhere.
     */
    public PayPalCheckoutRequest(String amount) {
        this.amount = amount;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }
}
