package com.taptap.sdk.kit.internal.enginebridge

import kotlinx.serialization.Serializable

/**
 * The JSON a bridge method sends back to the engine: a result code, a message and its data.
 */
@Serializable
data class EngineBridgeResult<T>(
    val code: Int,
    val message: String,
    val data: T?,
)
