/*
 * Startup runner that TapTapSdk.init fetches from the service manager and calls on every init.
 */
package com.taptap.sdk.initializer.api.service

import android.content.Context
import com.taptap.sdk.initializer.api.option.TapTapSdkOptions
import com.taptap.sdk.servicemanager.ServiceManager

/**
 * Runs the modules' InitializeTasks.
 */
interface InitializerService : ServiceManager.Service {

    fun init(context: Context, options: TapTapSdkOptions)
}
