/*
 * Holds a product id and its product type as a serializable value.
 */
package com.taptap.payment.sdk.unity

import kotlinx.serialization.Serializable

@Serializable
data class Product(
    val productId: String,
    val productType: String,
)
