package com.taptap.sdk.update.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The latest version the server asks the game to update to.
 */
@Serializable
data class ForceUpdateInfo(
    @SerialName("version_name") val versionName: String = "",
    @SerialName("release_time") val releaseTime: Long = 0L,
    @SerialName("whats_new") val whatsNew: String = "",
)
