/*
 * Decoded from an error answer's data; keys left out take their defaults.
 */
package com.taptap.sdk.common.network.throwable

import kotlinx.serialization.Serializable

/**
 * The data of a server error answer: for a business error, [code] is the module's own error code.
 */
@Serializable
data class ApiErrBean(
    val code: Int = 0,
    val error: String = "",
    val msg: String? = null,
) {
    /**
     * Worked out on each read: "invalid_time" gives INVALID_TIME, while an unlisted "x" gives
     * UNKNOWN_ERROR("x").
     */
    val apiErr: ApiErr
        get() = when (error) {
            "invalid_time" -> ApiErr.INVALID_TIME
            "business_error" -> ApiErr.ERROR_BUSINESS_ERROR
            "invalid_client" -> ApiErr.INVALID_CLIENT
            else -> ApiErr.UNKNOWN_ERROR(error)
        }
}
