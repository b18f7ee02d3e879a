/*
 * Sealed set of server error kinds; unlisted error names are kept as text in UNKNOWN_ERROR.
 */
package com.taptap.sdk.common.network.throwable

/**
 * The kind of a server error, from its "error" key.
 */
sealed class ApiErr {

    object INVALID_TIME : ApiErr()

    object ERROR_BUSINESS_ERROR : ApiErr()

    object INVALID_CLIENT : ApiErr()

    data class UNKNOWN_ERROR(val err: String) : ApiErr()
}
