/*
 * The holder is file-private and its setter takes only non-null, so the getter returns null before
 * the first set and a callback afterwards.
 */
package com.taptap.payment.core.payments

/**
 * Result of GenericActivity: a null throwable means the external page was left without error.
 */
internal interface GenericResultInternalCallback {
    fun onResult(e: Throwable?)
}

private var genericResultCallback: GenericResultInternalCallback? = null

internal fun setGenericResultCallback(callback: GenericResultInternalCallback) {
    genericResultCallback = callback
}

internal fun getGenericResultCallback(): GenericResultInternalCallback? = genericResultCallback
