/*
 * Sends string extras as an app-scoped broadcast through one shared instance: setting the package
 * limits delivery to this app's receivers, and each call builds a fresh intent from the action and
 * the map.
 */
package com.taptap.sdk.moment.legacy.utils

import android.content.Intent
import com.taptap.sdk.kit.internal.TapTapKit

/**
 * Broadcasts within the app: each intent is limited to the app's own package.
 */
class SimpleLocalBroadcastManager private constructor() {

  fun sendBroadcast(action: String, extras: Map<String, String>) {
    val context = TapTapKit.context
    val intent = Intent(action).setPackage(context.packageName)
    extras.forEach { (key, value) -> intent.putExtra(key, value) }
    context.sendBroadcast(intent)
  }

  companion object {
    private val instance = SimpleLocalBroadcastManager()

    @JvmStatic
    fun getInstance(): SimpleLocalBroadcastManager = instance
  }
}
