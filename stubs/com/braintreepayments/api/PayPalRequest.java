// Stand-in for Braintree Android v4's PayPal requests (billing SDK, not rebuilt): the base of
// PayPalVaultRequest and PayPalCheckoutRequest.
package com.braintreepayments.api;

public abstract class PayPalRequest {
}
