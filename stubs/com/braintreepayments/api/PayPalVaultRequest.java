// Stand-in for Braintree Android v4's PayPalVaultRequest (billing SDK, not rebuilt): a billing agreement.
package com.braintreepayments.api;

public class PayPalVaultRequest extends PayPalRequest {
}
