/*
 * Serializable record of one purchase: product id, purchase token and order id, all required
 * strings.
 */
package com.taptap.payment.sdk.unity

import kotlinx.serialization.Serializable

@Serializable
data class PurchaseReceipt(
    val productId: String,
    val purchaseToken: String,
    val orderId: String,
)
