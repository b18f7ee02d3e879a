/*
 * Stores the start options for the moment module: until init runs the client id is empty, logging
 * is off and the region is GLOBAL. The setters are private, so init is the only writer and
 * overwrites all three each time.
 */
package com.taptap.sdk.moment

import com.taptap.sdk.initializer.api.model.RegionType
import com.taptap.sdk.initializer.api.option.TapTapSdkOptions

/**
 * What the moment module keeps of the SDK's start: the game's client id, its region and whether
 * requests are logged.
 */
internal object TapMomentInternal {
  var clientId: String = ""
    private set

  var enableLog: Boolean = false
    private set

  private var regionType = RegionType.GLOBAL

  fun init(options: TapTapSdkOptions) {
    clientId = options.clientId
    regionType = options.region
    enableLog = options.enableLog
  }

  fun getRegionType(): RegionType = regionType
}
