/*
 * Starts a StubServer, routes the SDK's requests to it through tapsdk.base_url and initialises the
 * SDK; awaitMain pumps the Robolectric main looper until a condition holds.
 */
package com.taptap.sdk

import android.app.Activity
import android.os.Looper
import com.taptap.sdk.core.TapTapSdk
import com.taptap.sdk.core.TapTapSdkOptions
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

/** A fresh stand-in server, with the SDK pointed at it and started (once per process) from [activity]. */
fun startSdkOnStubServer(activity: Activity): StubServer {
    val server = StubServer()
    System.setProperty("tapsdk.base_url", server.start())
    TapTapSdk.init(activity, TapTapSdkOptions("stub-client", "stub-token", 1))
    return server
}

/** Runs the main looper until [done] holds (answers come from other threads), for at most 10 s. */
fun awaitMain(done: () -> Boolean) {
    // 1000 rounds of idle plus a 10 ms sleep make the 10 s limit.
    repeat(1000) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(10)
    }
    fail("timed out")
}
