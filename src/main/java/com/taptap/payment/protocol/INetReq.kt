/*
 * Authorizes an order by id and token; callers check the returned Result for failure.
 */
package com.taptap.payment.protocol

import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.sdk.servicemanager.ServiceManager

interface INetReq : ServiceManager.Service {
	
	/**
	 * The outcome arrives as a Result holding either the transaction or a failure.
	 */
	suspend fun authorOrder(orderId: String, token: String): Result<TapTapTransaction>
}
