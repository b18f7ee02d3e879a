// Stand-in for Braintree Android v4's DataCollectorCallback (billing SDK, not rebuilt).
package com.braintreepayments.api;

public interface DataCollectorCallback {
    void onResult(String deviceData, Exception error);
}
