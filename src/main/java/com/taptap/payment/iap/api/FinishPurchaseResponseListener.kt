/*
 * The result carries the response code; purchase is nullable and must be checked.
 */
package com.taptap.payment.iap.api

import com.taptap.payment.iap.api.bean.Purchase
import com.taptap.payment.protocol.bean.TapPaymentResult

/**
 * 确认消费回调
 */
interface FinishPurchaseResponseListener {
    fun onFinishPurchaseResponse(result: TapPaymentResult, purchase: Purchase?)
}
