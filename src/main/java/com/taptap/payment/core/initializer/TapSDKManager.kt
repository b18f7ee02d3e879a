/*
 * Answers each query by delegating to TapPaymentCoreStarter at access time, so nothing is cached
 * here.
 */
package com.taptap.payment.core.initializer

import android.content.Context
import com.taptap.payment.protocol.ITapSDKManager
import com.taptap.sdk.servicemanager.annotation.Service

@Service
internal class TapSDKManager : ITapSDKManager {

    override val context: Context?
        get() = TapPaymentCoreStarter.context

    override val packageName: String
        get() = TapPaymentCoreStarter.getPackageName()

    override fun geDeviceID(): String = TapPaymentCoreStarter.getDeviceID()
}
