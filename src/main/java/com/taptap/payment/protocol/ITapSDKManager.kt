/*
 * context is nullable and needs checking; packageName and the device id are non-null strings.
 */
package com.taptap.payment.protocol

import android.content.Context
import com.taptap.sdk.servicemanager.ServiceManager

/**
 * What the payment core tells provider modules about the running SDK.
 */
interface ITapSDKManager : ServiceManager.Service {

  val context: Context?

  val packageName: String

  fun geDeviceID(): String
}
