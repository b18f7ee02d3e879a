/*
 * Global SDK state; context is lateinit, so reading it before TapTapSdk.init throws
 * UninitializedPropertyAccessException.
 */
package com.taptap.sdk.kit.internal

import android.content.Context

/**
 * Process-wide state of the SDK: the application context (set by TapTapSdk.init) and the
 * research-and-development (sandbox) switch.
 */
object TapTapKit {

    lateinit var context: Context

    var RND: Boolean = false

    fun isRND(): Boolean = RND
}
