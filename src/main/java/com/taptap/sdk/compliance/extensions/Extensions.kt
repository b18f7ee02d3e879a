/*
 * Posts to the main looper, so block runs later even when called from the main thread.
 */
package com.taptap.sdk.compliance.extensions

import android.os.Handler
import android.os.Looper

/**
 * Queues [block] on the main thread.
 */
internal fun dispatchMain(block: () -> Unit) {
    Handler(Looper.getMainLooper()).post(block)
}
