/*
 * Options a game passes to TapTapSdk.init.
 */
package com.taptap.sdk.initializer.api.option

import com.taptap.sdk.initializer.api.model.RegionType

/**
 * What a game starts the SDK with. [regionType] is the region's code: 0 for CN, any other for
 * GLOBAL (the engine's default is 1).
 */
class TapTapSdkOptions(
    val clientId: String,
    val clientToken: String,
    val regionType: Int,
    val enableLog: Boolean = false,
) {
    /**
     * Computed on each read: 0 gives CN, while 1, 2 or -1 give GLOBAL.
     */
    val region: RegionType
        get() = if (regionType == 0) RegionType.CN else RegionType.GLOBAL
}
