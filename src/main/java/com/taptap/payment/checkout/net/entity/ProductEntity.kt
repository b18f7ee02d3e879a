package com.taptap.payment.checkout.net.entity

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * summary is shown as the app name, name as the product name. originPrice is null when there is
 * no discount.
 */
@Parcelize
class ProductEntity(
    val summary: String?,
    val appIcon: String?,
    val name: String?,
    var formatPrice: String?,
    var originPrice: String?,
) : PaymentItem, Parcelable
