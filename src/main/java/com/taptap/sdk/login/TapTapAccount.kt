/*
 * Maps the server's account JSON: openid is required, while a missing sdk_token decodes to null.
 */
package com.taptap.sdk.login

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A signed-in account: its open id and the token the SDK's requests carry.
 */
@Serializable
data class TapTapAccount(
    @SerialName("openid") val openId: String,
    @SerialName("sdk_token") val sdkToken: AccessToken? = null,
)

@Serializable
data class AccessToken(
    @SerialName("access_token") val accessToken: String,
)
