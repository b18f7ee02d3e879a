package com.taptap.sdk.initializer.service

import android.content.Context
import com.taptap.sdk.initializer.api.option.TapTapSdkOptions
import com.taptap.sdk.initializer.api.service.InitializerService
import com.taptap.sdk.startup.annotation.Initialize
import com.taptap.sdk.startup.task.InitializeTask

/**
 * Runs each module's @Initialize task once, its dependsOn tasks first. Tasks of modules left out
 * of the app are skipped.
 */
class InitializerServiceImpl : InitializerService {

    private val started = mutableSetOf<String>()

    @Synchronized
    override fun init(context: Context, options: TapTapSdkOptions) {
        TASKS.forEach { run(it, context, options) }
    }

    private fun run(name: String, context: Context, options: TapTapSdkOptions) {
        if (!started.add(name)) return
        val task = try {
            Class.forName(name)
        } catch (e: ClassNotFoundException) {
            return
        }
        task.getAnnotation(Initialize::class.java)?.dependsOn?.forEach { run(it, context, options) }
        (task.getDeclaredConstructor().newInstance() as InitializeTask).execute(context, options)
    }

    private companion object {
        val TASKS = listOf(
            "com.taptap.sdk.login.LoginInitializeTask",
            "com.taptap.payment.core.initializer.TapPaymentCoreInitializer",
            "com.taptap.payment.checkout.initializer.TapPaymentCheckoutInitializer",
            "com.taptap.payment.iap.initializers.TapIAPInitializers",
        )
    }
}
