/*
 * Each suspend method is one Retrofit call: writes post a JsonObject the caller builds, reads are
 * bodiless GETs, and a failed call throws instead of returning a bean.
 */
package com.taptap.payment.core.net.impl

import com.taptap.payment.core.net.bean.CreateTradeResponseBean
import com.taptap.payment.core.net.bean.PaymentConfigBean
import com.taptap.payment.core.net.bean.QueryPayInfoResponseBean
import com.taptap.payment.protocol.bean.ProviderParamsListBean
import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.sdk.base.network.annotation.Module
import com.taptap.sdk.base.network.annotation.RequiresAuthorization
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

import kotlinx.serialization.json.JsonObject

/**
 * Checkout trade endpoints. Every path starts with a slash, so a base URL ending in /api/ still
 * resolves to /checkout/v1/create, not /api/checkout/v1/create.
 */
@Module(
  version = "4.10.9",
  name = "TapPayment"
)
@RequiresAuthorization
internal interface TradeApi {
	
	/**
	 * Sends the request body exactly as built; this interface adds no fields.
	 */
	@POST("/checkout/v1/create")
	suspend fun createTrade(@Body body: JsonObject): CreateTradeResponseBean
	
	/**
	 * Sends no query or body; the whole config arrives in one bean.
	 */
	@GET("/checkout/v1/payments-config")
	suspend fun getPaymentConfig(): PaymentConfigBean
	
	/**
	 * Confirm, authorize, refund and cancel all decode the same TapTapTransaction shape.
	 */
	@POST("/checkout/v1/confirm")
	suspend fun confirmTrade(@Body body: JsonObject): TapTapTransaction
	
	@GET("/checkout/v1/params")
	suspend fun getProviderParams(): ProviderParamsListBean
	
	@POST("/checkout/v1/authorize")
	suspend fun authorizeTrade(@Body body: JsonObject): TapTapTransaction
	
	@POST("/checkout/v1/refund")
	suspend fun refundTrade(@Body body: JsonObject): TapTapTransaction
	
	/**
	 * Like create, pay decodes its own response bean instead of a TapTapTransaction.
	 */
	@POST("/checkout/v1/pay")
	suspend fun payTrade(@Body body: JsonObject): QueryPayInfoResponseBean
	
	@POST("/checkout/v1/cancel")
	suspend fun cancelTrade(@Body body: JsonObject): TapTapTransaction
}
