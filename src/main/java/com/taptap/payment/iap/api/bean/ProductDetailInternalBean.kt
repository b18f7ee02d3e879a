/*
 * Holds one product's details as decoded by kotlinx.serialization, with the price nested as its
 * own bean.
 */
package com.taptap.payment.iap.api.bean

import com.taptap.payment.protocol.bean.TapTapPriceBean
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let absent keys decode, and the JSON key region_id fills regionId.
 */
@Serializable
data class ProductDetailInternalBean(
    var type: String = "",
    var id: String? = null,
    var name: String? = null,
    var description: String? = null,
    var price: TapTapPriceBean = TapTapPriceBean(),
    @SerialName("region_id")
    var regionId: String? = null
)
