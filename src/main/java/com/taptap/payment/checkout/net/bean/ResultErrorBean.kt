/*
 * Error body decoded via kotlinx.serialization; missing keys leave code -1, error null, and
 * description and message empty.
 */
package com.taptap.payment.checkout.net.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ResultErrorBean(
    var code: Int = -1,
    var error: String? = null,
    @SerialName("error_description") var description: String? = "",
    @SerialName("msg") var message: String? = ""
)
