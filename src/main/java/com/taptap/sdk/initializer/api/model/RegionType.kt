/*
 * Server regions; TapTapSdkOptions maps code 0 to CN and all others to GLOBAL.
 */
package com.taptap.sdk.initializer.api.model

enum class RegionType {
    CN,
    GLOBAL,
}
