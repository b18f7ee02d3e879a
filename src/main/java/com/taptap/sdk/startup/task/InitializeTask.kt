/*
 * One entry point per module: execute gets the app context and the game's SDK options.
 */
package com.taptap.sdk.startup.task

import android.content.Context
import com.taptap.sdk.initializer.api.option.TapTapSdkOptions

/**
 * A module's start, run by TapTapSdk.init.
 */
interface InitializeTask {

    fun execute(context: Context, options: TapTapSdkOptions)
}
