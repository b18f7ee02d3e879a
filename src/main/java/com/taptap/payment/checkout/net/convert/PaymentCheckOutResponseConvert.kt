/*
 * Builds a fresh row list per call without changing checkoutBean; the discount rate alone decides
 * the offer row and the origin price.
 */
package com.taptap.payment.checkout.net.convert

import com.taptap.payment.checkout.net.bean.CheckoutBean
import com.taptap.payment.checkout.net.entity.OfferEntity
import com.taptap.payment.checkout.net.entity.PaymentItem
import com.taptap.payment.checkout.net.entity.PaymentMethodWrapper
import com.taptap.payment.checkout.net.entity.PaymentViewAllChannelEntity
import com.taptap.payment.checkout.net.entity.ProductEntity

/**
 * Turns the checkout answer into the rows of the checkout list: the product, its offer when
 * discounted, then the payment methods. The last used method comes first and is selected (else the
 * first enabled one); methods past the first MAX_SHOWN_METHODS sit behind a "view all" row.
 */
object PaymentCheckOutResponseConvert {

    private const val MAX_SHOWN_METHODS = 3

    fun convert(checkoutBean: CheckoutBean): List<PaymentItem> {
        val items = mutableListOf<PaymentItem>()
        val price = checkoutBean.price
        // The checkout name wins unless empty, in which case the goods name is used.
        items.add(
            ProductEntity(
                summary = checkoutBean.goods.summary,
                appIcon = checkoutBean.goods.icon,
                name = checkoutBean.name.ifEmpty { checkoutBean.goods.name },
                formatPrice = price.formatPrice,
                originPrice = if (price.discountRate == 0) null else price.originalPrice
            )
        )
        // A discountRate of 0 means no discount; 20, for example, adds an offer row of 20.
        if (price.discountRate != 0) {
            items.add(OfferEntity(price.discountRate))
        }
        val lastUsed = checkoutBean.lastUsedMethod?.method
        // The sort is stable, so the last used method moves to the front and the rest keep their
        // order: A, B, C with C last used become C, A, B.
        val methods = checkoutBean.methods
            .sortedByDescending { it.method == lastUsed }
            .map { PaymentMethodWrapper(it, enabled = it.activated) }
        // If no method is activated, none is selected.
        methods.firstOrNull { it.enabled }?.selected = true
        items.addAll(methods.take(MAX_SHOWN_METHODS))
        // Three methods give no view-all row; five put the last two behind it.
        if (methods.size > MAX_SHOWN_METHODS) {
            items.add(PaymentViewAllChannelEntity(methods.drop(MAX_SHOWN_METHODS)))
        }
        return items
    }
}
