package com.taptap.payment.checkout.net;

import com.taptap.payment.checkout.net.bean.CheckoutBean;
import com.taptap.sdk.base.network.annotation.Module;
import com.taptap.sdk.base.network.annotation.RequiresAuthorization;
import com.taptap.sdk.retrofit2.http.Body;
import com.taptap.sdk.retrofit2.http.POST;

import coroutines.Continuation;

import kotlinx.serialization.json.JsonObject;

/**
 * Suspending call; the CheckoutBean arrives through the continuation.
 */
@Module(
  version = "4.10.9",
  name = "TapPayment"
)
@RequiresAuthorization
interface CheckoutPaymentsApi {
	
	/**
	 * The leading slash drops any path segment in the base URL.
	 */
	@POST("/checkout/v1/payments")
	Object submitPayment(@Body JsonObject body, Continuation<? super CheckoutBean> continuation);
}
