/*
 * Keeps an offset between the server's and the device's clocks: updateServerTime sets it and
 * currentTimeInMillis adds it.
 */
package com.taptap.sdk.kit.internal.time

/**
 * The SDK's clock, calibrated to the server's. Pages read it through [TapTimeJavascriptInterface] and
 * the injected clock script.
 */
internal object TapTime {

    /** The server's clock less the device's, as of the last answer (0, the device clock, until then). */
    @Volatile
    private var offsetMillis = 0L

    val currentTimeInMillis: Long
        get() = System.currentTimeMillis() + offsetMillis

    /** Learns the server's time from an answer's `now`, in seconds. */
    fun updateServerTime(nowSeconds: Long) {
        // E.g. now=100 with the device at 99000 ms gives an offset of 1000, so reads run one
        // second ahead.
        offsetMillis = nowSeconds * 1000 - System.currentTimeMillis()
    }
}
