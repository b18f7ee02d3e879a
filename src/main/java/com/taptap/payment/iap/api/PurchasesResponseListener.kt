/*
 * Gets the result and a nullable purchases list; handle null apart from empty.
 */
package com.taptap.payment.iap.api

import com.taptap.payment.iap.api.bean.Purchase
import com.taptap.payment.protocol.bean.TapPaymentResult

/**
 * 未消费的购买信息查询回调
 */
interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(result: TapPaymentResult, purchases: List<Purchase>?)
}
