/*
 * Deserializes a server reply into a TapTapTransaction plus optional raw JSON taken from the
 * "params" key.
 */
package com.taptap.payment.core.net.bean

import com.taptap.payment.protocol.bean.TapTapTransaction
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * providerParams falls back to null when "params" is missing from the reply.
 */
@Serializable
internal data class CreateTradeResponseBean(
    val transaction: TapTapTransaction,
    @SerialName("params")
    val providerParams: JsonElement? = null,
)
