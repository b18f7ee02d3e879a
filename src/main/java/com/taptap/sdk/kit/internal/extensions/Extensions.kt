/*
 * Shared helpers for the server URL, ids, toasts, view state, clicks, dates and a store check;
 * most read TapTapKit.context, so they need TapTapSdk.init first.
 */
package com.taptap.sdk.kit.internal.extensions

import android.content.pm.PackageManager
import android.os.SystemClock
import android.view.View
import android.widget.Toast
import com.taptap.sdk.kit.internal.TapTapKit
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Properties
import java.util.UUID

/**
 * The server's base URL, without a trailing slash: the system property `tapsdk.base_url` when set,
 * else `base_url` of the shipped setting assets/tapsdk.properties.
 */
fun getBaseUrl(): String {
    // The property is read on every call, so setting it redirects later lookups; the shipped value
    // is read once.
    val url = System.getProperty("tapsdk.base_url") ?: shippedBaseUrl
    // Example: "host/api//" becomes "host/api", and provideRetrofitWithLog adds one slash back.
    return url.trimEnd('/')
}

/** The shipped setting, read once: it does not change while the app runs. */
private val shippedBaseUrl: String by lazy {
    Properties().run {
        // A missing asset throws IOException; a lazy initializer that throws is retried on the
        // next read.
        TapTapKit.context.assets.open("tapsdk.properties").use { load(it) }
        getProperty("base_url")
    }
}

fun generateSessionId(): String = UUID.randomUUID().toString()

fun showToast(message: String) {
    Toast.makeText(TapTapKit.context, message, Toast.LENGTH_SHORT).show()
}

fun View.visible() {
    visibility = View.VISIBLE
}

fun View.gone() {
    visibility = View.GONE
}

/**
 * Runs [action] on a click, ignoring the clicks that follow within [interval] milliseconds.
 */
fun View.setDebounceClickListener(interval: Long = 500L, action: (View) -> Unit) {
    // Kept per listener; 0 means no click yet.
    var last = 0L
    setOnClickListener {
        val now = SystemClock.elapsedRealtime()
        // Example with 500: clicks at 1000, 1300 and 1600 ms run the first and third, since 1300
        // is within 500 ms of 1000.
        if (last == 0L || now - last >= interval) {
            last = now
            action(it)
        }
    }
}

/**
 * Epoch seconds as a local date, e.g. 2024-05-01.
 */
fun Long.toDateString(): String =
    SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(this * 1000))

/**
 * Whether the platform's store app (either edition) is installed.
 */
fun isTapInstalled(): Boolean = listOf("com.taptap", "com.taptap.global").any {
    try {
        // Throws NameNotFoundException when the package is absent, which means false; any stops at
        // the first package found.
        TapTapKit.context.packageManager.getPackageInfo(it, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}
