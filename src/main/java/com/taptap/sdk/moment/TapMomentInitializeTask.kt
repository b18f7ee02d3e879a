/*
 * Hands the SDK options to TapMomentInternal at start; until this runs, TapTapMoment builds page
 * URLs and requests with an empty client id.
 */
package com.taptap.sdk.moment

import android.content.Context
import com.taptap.sdk.initializer.api.option.TapTapSdkOptions
import com.taptap.sdk.startup.annotation.Initialize
import com.taptap.sdk.startup.task.InitializeTask

/**
 * The moment module's start: it keeps the game's options.
 */
@Initialize
class TapMomentInitializeTask : InitializeTask {
  override fun execute(context: Context, options: TapTapSdkOptions) {
    TapMomentInternal.init(options)
  }
}
