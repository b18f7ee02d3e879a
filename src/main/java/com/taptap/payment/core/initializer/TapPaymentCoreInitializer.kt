/*
 * A startup task that runs after the login initializer and passes the application context, client
 * id, a network implementation and an open-log handle to TapPaymentCoreStarter.
 */
package com.taptap.payment.core.initializer

import android.content.Context

import com.taptap.payment.core.net.impl.PaymentSDKNetImpl
import com.taptap.sdk.common.services.OpenLogService
import com.taptap.sdk.initializer.api.option.TapTapSdkOptions
import com.taptap.sdk.servicemanager.ServiceManager
import com.taptap.sdk.servicemanager.utils.ServiceManagerComponent
import com.taptap.sdk.startup.annotation.Initialize
import com.taptap.sdk.startup.task.InitializeTask

@Initialize(dependsOn = ["com.taptap.sdk.login.LoginInitializeTask"])
class TapPaymentCoreInitializer : InitializeTask {

    init {
        // Touching the object runs its initializer before openLogService first asks ServiceManager
        // for a service.
        ServiceManagerComponent
    }
    private val openLogService by lazy {
        ServiceManager.getService(OpenLogService::class.java) as OpenLogService
    }
    /**
     * Both lazy values resolve on the first execute call, and the handle is tagged with the module
     * name and version.
     */
    private val openLogImpl by lazy {
        openLogService.obtainOpenlog("TapPayment", "4.10.9")
    }
    /**
     * The application context is passed so the starter does not keep an Activity alive, and any
     * execute call after the first only logs inside TapPaymentCoreStarter.init.
     */
    override fun execute(context: Context, options: TapTapSdkOptions) {
        TapPaymentCoreStarter.init(
            context.applicationContext,
            options.clientId,
            PaymentSDKNetImpl(),
            openLogImpl
        )
    }
}
