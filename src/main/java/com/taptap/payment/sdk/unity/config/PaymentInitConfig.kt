/*
 * Serializable init options; fields left out take their defaults: region 1, logging off, isRNDMode
 * false.
 */
package com.taptap.payment.sdk.unity.config

import kotlinx.serialization.Serializable

@Serializable
data class PaymentInitConfig(
    val regionCode: Int = 1,
    val enableLog: Boolean = false,
    val isRNDMode: Boolean = false,
)
