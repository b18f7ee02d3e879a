/*
 * Declares one Retrofit endpoint: submitPayment posts a caller-built JsonObject as the body, and a
 * failed call surfaces as an exception rather than a bean.
 */
package com.taptap.payment.checkout.net

import com.taptap.payment.checkout.net.bean.CheckoutBean
import com.taptap.sdk.base.network.annotation.Module
import com.taptap.sdk.base.network.annotation.RequiresAuthorization
import retrofit2.http.Body
import retrofit2.http.POST

import kotlinx.serialization.json.JsonObject

/**
 * Suspending call; the CheckoutBean arrives through the continuation.
 */
@Module(
  version = "4.10.9",
  name = "TapPayment"
)
@RequiresAuthorization
internal interface CheckoutPaymentsApi {
	
	/**
	 * The leading slash drops any path segment in the base URL.
	 */
	@POST("/checkout/v1/payments")
	suspend fun submitPayment(@Body body: JsonObject): CheckoutBean
}
