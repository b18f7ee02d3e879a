/*
 * Models a list of provider entries, each pairing a provider string with optional client_token and
 * publishable_key JSON fields.
 */
package com.taptap.payment.protocol.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ProviderParamsListBean(
    var list: List<ProviderParamsBean> = emptyList(),
){
    @Serializable
    data class ProviderParamsBean(
        var provider: String = "",
        var params: Params = Params()
    ) {
        /**
         * Both fields default to null, so an entry missing either key still decodes.
         */
        @Serializable
        data class Params(
            @SerialName("client_token")
            var clientToken: String? = null,
            @SerialName("publishable_key")
            var publishableKey: String? = null
        )
    }
}
