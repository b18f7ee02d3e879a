/*
 * Decodes the list key into unfinished purchases; an absent key yields an empty list, not null.
 */
package com.taptap.payment.checkout.net.bean

import com.taptap.payment.protocol.bean.PurchaseInternalBean
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UnfinishedOrderListBean(
    @SerialName("list") var unfinishedPurchaseList: List<PurchaseInternalBean>? = emptyList()
)
