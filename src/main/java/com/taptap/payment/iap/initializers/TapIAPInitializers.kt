/*
 * Startup task that runs after the payment checkout initializer and passes the application context
 * and the client id from the SDK options to TapIAPStarter.init.
 */
package com.taptap.payment.iap.initializers

import android.content.Context
import com.taptap.sdk.initializer.api.option.TapTapSdkOptions
import com.taptap.sdk.startup.annotation.Initialize
import com.taptap.sdk.startup.task.InitializeTask

@Initialize(
    dependsOn = ["com.taptap.payment.checkout.initializer.TapPaymentCheckoutInitializer"],
)
class TapIAPInitializers : InitializeTask {
  override fun execute(context: Context, options: TapTapSdkOptions) {
    TapIAPStarter.init(context.applicationContext, options.clientId)
  }
}
