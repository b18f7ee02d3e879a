/*
 * Deserializes a JSON "methods" object into a mutable map of string keys to entries, each holding
 * a provider string and its "is_generic" flag.
 */
package com.taptap.payment.core.net.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class PaymentConfigBean(
    var methods: MutableMap<String, ProviderInfo>
){
    @Serializable
    data class ProviderInfo(
        val provider: String,
        @SerialName("is_generic")
        val isGeneric:Boolean
    )
}
