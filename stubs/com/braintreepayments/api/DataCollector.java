// Stand-in for Braintree Android v4's DataCollector (billing SDK, not rebuilt): device data for fraud
// checks, a JSON object with a correlation id made for this device.
package com.braintreepayments.api;

import android.content.Context;
import java.util.UUID;

public class DataCollector {

    private final BraintreeClient braintreeClient;

    public DataCollector(BraintreeClient braintreeClient) {
        this.braintreeClient = braintreeClient;
    }

    public void collectDeviceData(Context context, DataCollectorCallback callback) {
        // A new random id on each call, with no device data gathered, unlike Braintree.
        String correlationId = UUID.randomUUID().toString().replace("-", "");
        callback.onResult("{\"correlation_id\":\"" + correlationId + "\"}", null);
    }
}
