/*
 * explain accepts a null context and may return null, so callers need fallback text.
 */
package com.taptap.payment.protocol.error

import android.content.Context

/**
 * Turns a provider's error code into text a player can read.
 */
interface IPaymentErrorConvert {

    fun explain(context: Context?, error: String): String?

    fun name(): String
}
