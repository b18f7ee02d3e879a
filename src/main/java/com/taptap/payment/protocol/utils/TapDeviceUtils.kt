/*
 * Exposes device details by delegating to DeviceUtils on every read, plus a cpuAbi value held here
 * that stays null until some caller assigns it.
 */
package com.taptap.payment.protocol.utils

import android.content.Context
import com.taptap.sdk.kit.internal.utils.DeviceUtils

internal object TapDeviceUtils {

    val deviceBrand: String
        get() = DeviceUtils.getDeviceBrand()

    val deviceModel: String
        get() = DeviceUtils.getDeviceModel()

    val curLanguageDisplayName: String
        get() = DeviceUtils.getCurLanguageDisplayName()

    var cpuAbi: String? = null

    fun getDeviceSize(context: Context): IntArray{
        return DeviceUtils.getDeviceSize(context)
    }

    val manufacturer: String
        get() = DeviceUtils.getManufacturer()

    val model: String
        get() = DeviceUtils.getModel()
}
