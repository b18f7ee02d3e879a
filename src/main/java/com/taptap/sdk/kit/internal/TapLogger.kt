/*
 * Thin wrapper over android.util.Log; a null message is logged as empty text.
 */
package com.taptap.sdk.kit.internal

import android.util.Log

/**
 * The SDK's log: every module writes through it to the Android log.
 */
object TapLogger {

    private const val TAG = "TapSDK"

    @JvmStatic
    fun logd(tag: String, msg: String?) {
        Log.d(tag, msg.orEmpty())
    }

    @JvmStatic
    fun logi(tag: String, msg: String?) {
        Log.i(tag, msg.orEmpty())
    }

    @JvmStatic
    @JvmOverloads
    fun loge(tag: String, msg: String? = null, throwable: Throwable? = null) {
        // Without msg the throwable's message is used; with both null the line is empty, and any
        // stack trace is still attached.
        Log.e(tag, msg ?: throwable?.message.orEmpty(), throwable)
    }

    @JvmStatic
    fun d(msg: String?) {
        logd(TAG, msg)
    }
}

/**
 * Logs at info level under the tag TapSDK.
 */
fun logInfo(msg: String?) {
    TapLogger.logi("TapSDK", msg)
}

fun logError(msg: String?, throwable: Throwable?) {
    TapLogger.loge("TapSDK", msg, throwable)
}
