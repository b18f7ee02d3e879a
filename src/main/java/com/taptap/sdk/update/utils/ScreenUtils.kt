package com.taptap.sdk.update.utils

import android.content.Context

/** Width of the screen in pixels, in the current orientation. */
fun getScreenWidth(context: Context): Int = context.resources.displayMetrics.widthPixels

/** Height of the screen in pixels, in the current orientation. */
fun getScreenHeight(context: Context): Int = context.resources.displayMetrics.heightPixels
