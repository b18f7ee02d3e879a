// Stand-in for Braintree Android v4's PayPalClient (billing SDK, not rebuilt). Tokenizing leaves the
// activity for PayPal's browser flow; when the activity comes back (paused, then resumed) the listener
// hears UserCanceledException, as a payment that did not go through, unless a test set `nextNonce`.
package com.braintreepayments.api;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class PayPalClient {

    /** Test-only: the nonce PayPal gives for the next approval; afterwards null (the user cancels) again. */
    public static String nextNonce;

    private final BraintreeClient braintreeClient;
    private PayPalListener listener;

    public PayPalClient(Activity activity, BraintreeClient braintreeClient) {
        this.braintreeClient = braintreeClient;
    }

    public void setListener(PayPalListener listener) {
        this.listener = listener;
    }

    public void tokenizePayPalAccount(Activity activity, PayPalRequest payPalRequest) {
        final String nonce = nextNonce;
        nextNonce = null;
        // No PayPal browser flow opens: the answer comes on the activity's next pause and resume,
        // whatever caused them, and payPalRequest is ignored.
        activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            private boolean left;

            @Override
            public void onActivityPaused(Activity a) {
                left |= a == activity;
            }

            @Override
            public void onActivityResumed(Activity a) {
                if (a != activity || !left) return;
                a.getApplication().unregisterActivityLifecycleCallbacks(this);
                if (nonce != null) {
                    listener.onPayPalSuccess(new PayPalAccountNonce(nonce));
                } else {
                    listener.onPayPalFailure(new UserCanceledException("User canceled PayPal."));
                }
            }

            @Override public void onActivityCreated(Activity a, Bundle b) {}
            @Override public void onActivityStarted(Activity a) {}
            @Override public void onActivityStopped(Activity a) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            @Override public void onActivityDestroyed(Activity a) {}
        });
    }
}
