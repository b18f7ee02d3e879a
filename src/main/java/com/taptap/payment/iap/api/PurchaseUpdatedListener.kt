/*
 * Receives each purchase outcome; purchase is nullable, so check it before use.
 */
package com.taptap.payment.iap.api

import com.taptap.payment.iap.api.bean.Purchase
import com.taptap.payment.protocol.bean.TapPaymentResult

/**
 * 支付结果回调
 */
interface PurchaseUpdatedListener {
    fun onPurchaseUpdated(result: TapPaymentResult, purchase: Purchase?)
}
