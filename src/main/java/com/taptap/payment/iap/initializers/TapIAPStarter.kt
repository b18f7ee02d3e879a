/*
 * Holds process-wide IAP state that init sets once: a weak reference to the context and the client
 * id, which stays empty until init runs.
 */
package com.taptap.payment.iap.initializers

import android.content.Context
import com.taptap.payment.protocol.track.PaymentTrackManager
import com.taptap.sdk.kit.internal.TapLogger
import java.lang.ref.WeakReference

object TapIAPStarter {
  var context: WeakReference<Context> = WeakReference(null)

  const val TAG = "TapIAPInternal"

  @Volatile private var hasInited = false

  fun hasInited(): Boolean {
    return hasInited
  }

  var clientId: String = ""
    private set

  fun init(context: Context, clientId: String) {
    // The init trace is sent on every call, including repeat calls that return early below.
    PaymentTrackManager.traceBusiness(
        mapOf(
            "action" to "init",
        ))
    if (hasInited) {
      TapLogger.logd(TAG, "TapPaymentInternal has been inited")
      return
    }

    hasInited = true
    this.context = WeakReference(context)
    this.clientId = clientId
  }
}
