// Stand-in for Braintree Android v4's BraintreeClient (billing SDK, not rebuilt): holds the context and
// the client token.
package com.braintreepayments.api;

import android.content.Context;

public class BraintreeClient {

    final Context context;
    final String authorization;
    boolean launchesBrowserSwitchAsNewTask;

    public BraintreeClient(Context context, String authorization) {
        this.context = context.getApplicationContext();
        this.authorization = authorization;
    }

    /**
     * Only stored; no browser switch ever happens in this stub.
     */
    public void launchesBrowserSwitchAsNewTask(boolean launchesBrowserSwitchAsNewTask) {
        this.launchesBrowserSwitchAsNewTask = launchesBrowserSwitchAsNewTask;
    }
}
