/*
 * Catches exceptions from blocks, logs each one and sends it as a tracking event. safeReturn and
 * safeRun wrap runCatching and pass failures to reportOnFailure, which calls Throwable.report and
 * returns the Result unchanged.
 */
package com.taptap.payment.protocol.utils

import com.taptap.payment.protocol.track.PaymentTrackManager
import com.taptap.sdk.kit.internal.TapLogger

/**
 * Gives null both on failure and when the block itself returns null.
 */
inline fun <T> safeReturn(block: () -> T): T? {
    return runCatching { block() }
        .reportOnFailure()
        .getOrNull()
}

inline fun <T> safeRun(block: () -> T) {
    runCatching { block() }.reportOnFailure()
}

fun report(e: Throwable) = e.report()

fun Throwable.report(code: Int = 0) {
    TapLogger.loge("TapPaymentError", toString())
    // The caller entry uses the current thread's stack, so it shows where report ran rather than
    // where the throwable was created.
    PaymentTrackManager.traceTechnology(
        mapOf(
            "action" to "trackThrowable",
            "thread" to Thread.currentThread().name,
            "message" to (message ?: "unknown error"),
            "stacktrace" to getStackString(this, stackTrace),
            "code" to code.toString(),
            "caller" to getStackString(this, Thread.currentThread().stackTrace)
        )
    )
}

// Joins the error message and the first ten stack frames.
private fun getStackString(e: Throwable, stackTrace: Array<StackTraceElement>): String {
    return stackTrace.take(10).map {
        it.toString()
    }.toMutableList().apply {
        add(0, e.message ?: "unknown error")
    }.joinToString(",")
}

fun <T> Result<T>.reportOnFailure(): Result<T> {
    exceptionOrNull()?.let { throwable ->
        throwable.report()
    }
    return this
}
