/*
 * Decodes a payment-info query response into a transaction plus untyped provider parameters.
 */
package com.taptap.payment.core.net.bean

import com.taptap.payment.protocol.bean.TapTapTransaction
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * A missing params key leaves providerParams null.
 */
@Serializable
internal data class QueryPayInfoResponseBean(
    val transaction: TapTapTransaction,
    @SerialName("params") val providerParams: JsonElement? = null
)
