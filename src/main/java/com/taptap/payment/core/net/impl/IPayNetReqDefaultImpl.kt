/*
 * Supplies the default INetReq, forwarding order authorization to PaymentNetProxy without extra
 * handling.
 */
package com.taptap.payment.core.net.impl

import com.taptap.payment.protocol.INetReq
import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.sdk.servicemanager.annotation.Service

@Service
internal class IPayNetReqDefaultImpl : INetReq {
    override suspend fun authorOrder(
        orderId: String,
        token: String
    ): Result<TapTapTransaction> {
        // The proxy's Result, success or failure, is returned unchanged.
        return PaymentNetProxy.authorize(orderId, token)
    }
}
