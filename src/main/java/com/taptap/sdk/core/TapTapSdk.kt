/*
 * Starts the SDK in a fixed order: saves the application context, starts activity tracking with
 * the calling activity, loads the service registry, then runs the modules' startup tasks.
 */
package com.taptap.sdk.core

import android.content.Context
import com.taptap.sdk.base.utils.lifecycle.TapActivityLifecycleTracker
import com.taptap.sdk.initializer.api.service.InitializerService
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.servicemanager.ServiceManager
import com.taptap.sdk.servicemanager.utils.ServiceManagerComponent

/**
 * Lets games import the options type from this package.
 */
typealias TapTapSdkOptions = com.taptap.sdk.initializer.api.option.TapTapSdkOptions

/**
 * The SDK's start: a game calls [init] from its activity before using any module.
 */
object TapTapSdk {

    @JvmStatic
    fun init(context: Context, options: TapTapSdkOptions) {
        // Set first, since later steps and every module read TapTapKit.context.
        TapTapKit.context = context.applicationContext
        TapActivityLifecycleTracker.init(context)
        // Touching the component registers every module's services.
        ServiceManagerComponent
        (ServiceManager.getService(InitializerService::class.java) as InitializerService).init(context, options)
    }
}
