package com.taptap.sdk.kit.internal.exception

/**
 * A module was used before TapTapSdk.init ran.
 */
class TapSdkNotInitializedException(message: String) : TapTapException(message)
