/*
 * Describes one product as an immutable value that kotlinx.serialization can encode and that
 * Android can pass between components as a Parcelable; every field has a default, so input missing
 * any field still decodes.
 */
package com.taptap.payment.iap.api.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable

@Serializable
@Parcelize
data class ProductDetails(
    val productType: String? = null,
    val productId: String? = null,
    val name: String? = null,
    val oneTimePurchaseOfferDetails: OneTimePurchaseOfferDetails? = null,
    val description: String? = null,
    val regionId: String? = null,
    val icon: String? = null
) : Parcelable {

    /**
     * Missing price fields decode to null text and an amount of 0.
     */
    @Serializable
    @Parcelize
    data class OneTimePurchaseOfferDetails(
        val formatterPrice: String? = null,
        val priceAmountMicros: Long = 0L,
        val priceCurrencyCode: String? = null
    ) : Parcelable
}
