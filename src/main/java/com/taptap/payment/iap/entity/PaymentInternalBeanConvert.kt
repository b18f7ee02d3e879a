package com.taptap.payment.iap.entity

import com.taptap.payment.iap.api.bean.ProductDetailInternalBean
import com.taptap.payment.iap.api.bean.ProductDetails
import com.taptap.payment.iap.api.bean.Purchase
import com.taptap.payment.protocol.bean.PurchaseInternalBean

/**
 * The icon is not part of the internal bean, so the caller supplies it. Price is split into
 * formatted text, amount and currency.
 */
fun ProductDetailInternalBean.toApiBean(iconUrl: String?): ProductDetails {
  return ProductDetails(
      type,
      id,
      name,
      oneTimePurchaseOfferDetails =
          ProductDetails.OneTimePurchaseOfferDetails(
              price.formatPrice, price.amount, price.currency),
      description,
      regionId,
      iconUrl)
}

/**
 * acknowledged is true only for COMPLETED, so a PAID purchase maps to state 1 with acknowledged
 * false.
 */
fun PurchaseInternalBean.toApiBean(): Purchase {
  return Purchase(
      obfuscatedAccountId,
      id,
      // 1 = paid, 0 = any other state
      if (state == PurchaseInternalBean.State.PAID) 1 else 0,
      itemId,
      quantity,
      orderToken,
      purchaseToken,
      purchaseTime,
      acknowledged = state == PurchaseInternalBean.State.COMPLETED,
  )
}
