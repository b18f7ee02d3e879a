/*
 * Main-thread scheduling and dp conversion for the update screens.
 */
package com.taptap.sdk.update.extension

import android.content.res.Resources
import android.os.Handler
import android.os.Looper
import android.util.TypedValue

/**
 * One Handler on the main looper, made on first use and shared by every delayed action.
 */
private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

/**
 * Runs [action] on the main thread after [delayMillis].
 */
fun runOnMainWithDelay(delayMillis: Long, action: () -> Unit) {
    mainHandler.postDelayed(action, delayMillis)
}

/**
 * Converts [dp] to pixels with the system display metrics.
 */
fun toPx(dp: Float): Int =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().displayMetrics).toInt()
