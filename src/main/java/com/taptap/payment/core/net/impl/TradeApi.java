package com.taptap.payment.core.net.impl;

import com.taptap.payment.core.net.bean.CreateTradeResponseBean;
import com.taptap.payment.core.net.bean.PaymentConfigBean;
import com.taptap.payment.core.net.bean.QueryPayInfoResponseBean;
import com.taptap.payment.protocol.bean.ProviderParamsListBean;
import com.taptap.payment.protocol.bean.TapTapTransaction;
import com.taptap.sdk.base.network.annotation.Module;
import com.taptap.sdk.base.network.annotation.RequiresAuthorization;
import com.taptap.sdk.retrofit2.http.Body;
import com.taptap.sdk.retrofit2.http.GET;
import com.taptap.sdk.retrofit2.http.POST;

import coroutines.Continuation;

import kotlinx.serialization.json.JsonObject;

/**
 * Checkout trade endpoints. Every path starts with a slash, so a base URL ending in /api/ still
 * resolves to /checkout/v1/create, not /api/checkout/v1/create.
 */
@Module(
  version = "4.10.9",
  name = "TapPayment"
)
@RequiresAuthorization
interface TradeApi {
	
	@POST("/checkout/v1/create")
	Object createTrade(@Body JsonObject body, Continuation<? super CreateTradeResponseBean> continuation);
	
	@GET("/checkout/v1/payments-config")
	Object getPaymentConfig(Continuation<? super PaymentConfigBean> continuation);
	
	/**
	 * Confirm, authorize, refund and cancel all decode the same TapTapTransaction shape.
	 */
	@POST("/checkout/v1/confirm")
	Object confirmTrade(@Body JsonObject body, Continuation<? super TapTapTransaction> continuation);
	
	@GET("/checkout/v1/params")
	Object getProviderParams(Continuation<? super ProviderParamsListBean> continuation);
	
	@POST("/checkout/v1/authorize")
	Object authorizeTrade(@Body JsonObject body, Continuation<? super TapTapTransaction> continuation);
	
	@POST("/checkout/v1/refund")
	Object refundTrade(@Body JsonObject body, Continuation<? super TapTapTransaction> continuation);
	
	@POST("/checkout/v1/pay")
	Object payTrade(@Body JsonObject body, Continuation<? super QueryPayInfoResponseBean> continuation);
	
	@POST("/checkout/v1/cancel")
	Object cancelTrade(@Body JsonObject body, Continuation<? super TapTapTransaction> continuation);
}
