package com.taptap.sdk.moment.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A post the game publishes to its moments, as the engine sends it.
 */
@Serializable
data class PublishMetaData(
  @SerialName("content") val content: String,
)
