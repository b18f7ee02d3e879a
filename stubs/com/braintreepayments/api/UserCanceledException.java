// Stand-in for Braintree Android v4's UserCanceledException (billing SDK, not rebuilt).
package com.braintreepayments.api;

public class UserCanceledException extends Exception {

    UserCanceledException(String message) {
        super(message);
    }
}
