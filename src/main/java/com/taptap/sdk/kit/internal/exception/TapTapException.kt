/*
 * Open base exception for the SDK; its message may be null.
 */
package com.taptap.sdk.kit.internal.exception

open class TapTapException(message: String?) : Exception(message)
