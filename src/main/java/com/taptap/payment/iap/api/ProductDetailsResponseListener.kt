/*
 * Gets the result plus two nullable lists: details found and ids reported unavailable.
 */
package com.taptap.payment.iap.api

import com.taptap.payment.iap.api.bean.ProductDetails
import com.taptap.payment.protocol.bean.TapPaymentResult

/**
 * 商品信息查询回调
 */
interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(
        result: TapPaymentResult,
        productDetailsList: List<ProductDetails>?,
        unavailableProductIds: List<String>?
    )
}
