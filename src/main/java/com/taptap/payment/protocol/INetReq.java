package com.taptap.payment.protocol;

import com.taptap.payment.protocol.bean.TapTapTransaction;
import com.taptap.sdk.servicemanager.ServiceManager;

import kotlin.Result;

import coroutines.Continuation;

public interface INetReq extends ServiceManager.Service {
	
	/**
	 * The outcome arrives as a Result holding either the transaction or a failure.
	 */
	Object authorOrder_0E7RQCE(String orderId, String providerId, Continuation<? super Result<TapTapTransaction>> continuation);
}
