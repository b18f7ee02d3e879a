package com.taptap.sdk.moment.legacy.entity

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The game's moment notices: how many the player has not seen yet.
 */
@Serializable
data class NoticeInfo(
  @SerialName("client_id") val clientId: String,
  @SerialName("unread_count") val unreadCount: Int,
)
