/*
 * Carries checkout data decoded from JSON keys by kotlinx.serialization: goods name, price and
 * detail, the region and whether it is editable, the payment methods and the last used one.
 */
package com.taptap.payment.checkout.net.bean

import com.taptap.payment.protocol.bean.PaymentMethodBean
import com.taptap.payment.protocol.bean.RegionBean
import com.taptap.payment.protocol.bean.TapTapGoodsDetail
import com.taptap.payment.protocol.bean.TapTapPriceBean
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a missing key decodes to an empty value; only last_used can end
 * up null.
 */
@Serializable
data class CheckoutBean(
    @SerialName("last_used")
    var lastUsedMethod: PaymentMethodBean? = null,
    @SerialName("goods_name")
    var name: String = "",
    @SerialName("price")
    var price: TapTapPriceBean = TapTapPriceBean(),
    @SerialName("goods_detail")
    var goods: TapTapGoodsDetail = TapTapGoodsDetail(),
    @SerialName("region")
    var region: RegionBean = RegionBean(),
    @SerialName("region_editable")
    var regionEditable: Boolean = false,
    @SerialName("methods")
    var methods: MutableList<PaymentMethodBean> = mutableListOf()
)
