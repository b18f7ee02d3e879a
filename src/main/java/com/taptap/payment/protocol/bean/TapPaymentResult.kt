/*
 * Pairs a response code with optional debug text; equality compares both.
 */
package com.taptap.payment.protocol.bean

data class TapPaymentResult(
    val responseCode: TapPaymentResponseCode,
    val debugMessage: String? = null,
)
