/*
 * Serializable with an optional id that defaults to null when absent.
 */
package com.taptap.payment.protocol.bean

import kotlinx.serialization.Serializable

@Serializable
data class RegionBean(
    var id: String? = null,
)
