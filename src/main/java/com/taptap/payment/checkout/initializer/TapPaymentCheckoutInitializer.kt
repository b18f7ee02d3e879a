/*
 * Startup task, run after the payment core initializer named in its annotation, that passes the
 * application context and the options' client id and region to TapCheckoutStarter.
 */
package com.taptap.payment.checkout.initializer

import android.content.Context
import com.taptap.sdk.initializer.api.option.TapTapSdkOptions
import com.taptap.sdk.startup.annotation.Initialize
import com.taptap.sdk.startup.task.InitializeTask

@Initialize(dependsOn = ["com.taptap.payment.core.initializer.TapPaymentCoreInitializer"])
class TapPaymentCheckoutInitializer : InitializeTask {
    override fun execute(context: Context, options: TapTapSdkOptions) {
        TapCheckoutStarter.init(context.applicationContext, options.clientId, options.region)
    }
}
