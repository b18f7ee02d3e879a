/*
 * Wraps a decoded product list together with the product ids reported unavailable and the app
 * info.
 */
package com.taptap.payment.iap.api.bean

import com.taptap.payment.protocol.bean.AppInfoBean
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An absent list decodes to empty, while absent ids or app stay null.
 */
@Serializable
data class ProductDetailListBean (
    var list: List<ProductDetailInternalBean> = listOf(),
    @SerialName("unavailable_product_ids")
    var unavailableProductIds: List<String>? = null,
    @SerialName("app")
    var appInfo: AppInfoBean? = null,
)
