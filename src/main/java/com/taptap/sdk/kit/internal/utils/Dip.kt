/*
 * Rounds dp-to-pixel conversions to the nearest pixel at the system density; e.g. 10 dp at 2.75
 * gives 27.5 + 0.5, so 28.
 */
package com.taptap.sdk.kit.internal.utils

import android.content.res.Resources

/**
 * Density-independent pixels to pixels, at the screen's density.
 */
fun getDip(dp: Float): Int = (dp * Resources.getSystem().displayMetrics.density + 0.5f).toInt()

val Int.dip: Int
    get() = getDip(toFloat())
