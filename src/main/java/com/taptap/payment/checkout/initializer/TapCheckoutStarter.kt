/*
 * Holds the checkout settings (a weak context, client id and region) that the first init call
 * fills in. Later init calls only log and return, and hasInited reports whether init has run.
 */
package com.taptap.payment.checkout.initializer

import android.content.Context
import com.taptap.sdk.initializer.api.model.RegionType
import com.taptap.sdk.kit.internal.TapLogger
import java.lang.ref.WeakReference

object TapCheckoutStarter {
    const val TAG = "TapCheckoutInternal"
    /**
     * Empty until init runs, and the weak reference does not keep the context alive.
     */
    var context: WeakReference<Context> = WeakReference(null)
    @Volatile private var hasInited = false

    /**
     * The current product where the TapTap SDK is loaded
     */
    internal var clientId: String = ""

    /**
     * Region the SDK is determined as
     */
    internal var region = RegionType.GLOBAL

    fun hasInited():Boolean{
        return hasInited
    }

    fun init(context: Context, clientId: String, region: RegionType) {
        if (hasInited) {
            TapLogger.logd(TAG, "TapPaymentInternal has been inited")
            return
        }
        hasInited = true
        this.context = WeakReference(context)
        this.clientId = clientId
        this.region = region
    }
}
