package com.taptap.sdk.compliance.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The anti-addiction config the server holds for a user, found by their anti-addiction token.
 */
@Serializable
data class UserAntiConfig(
    @SerialName("user_identifier") val userIdentifier: String,
    @SerialName("platform") val platform: String = "",
    @SerialName("token") val token: String = "",
)
