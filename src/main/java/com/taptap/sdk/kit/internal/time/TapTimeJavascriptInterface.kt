/*
 * Exposes the calibrated clock to page scripts as milliseconds in a decimal string.
 */
package com.taptap.sdk.kit.internal.time

import android.webkit.JavascriptInterface

/**
 * Registered by [TapWebClock] as `window.TapSDKTime`; the clock script reads `Number(window.TapSDKTime.now())`.
 */
internal class TapTimeJavascriptInterface {

    @JavascriptInterface
    fun now(): String = TapTime.currentTimeInMillis.toString()
}
