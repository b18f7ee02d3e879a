package com.taptap.sdk.kit.internal.time

/**
 * The SDK's clock. Pages read it through [TapTimeJavascriptInterface] and the injected clock script.
 */
internal object TapTime {

    val currentTimeInMillis: Long
        get() = System.currentTimeMillis()
}
