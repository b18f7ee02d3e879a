/*
 * Carries the item, quantity and optional extra for creating an order.
 */
package com.taptap.payment.checkout.net.bean

/**
 * Quantity defaults to 1 and extra to null.
 */
data class CreateOrderRequestBean(
    val item: String,
    val quantity: Int = 1,
    val extra: String? = null
)
