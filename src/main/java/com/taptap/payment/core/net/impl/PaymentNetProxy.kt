/*
 * Forwards each payment network call (cancel, confirm, query, refund, provider params, trade
 * creation, config, authorize) unchanged to an implementation supplied through init, returning
 * that implementation's Result as is. The single object holds the delegate in a lateinit field, so
 * init must run before any other member is called, or Kotlin throws
 * UninitializedPropertyAccessException.
 */
package com.taptap.payment.core.net.impl

import com.taptap.payment.core.api.bean.TapTapQueryInfoRequestBean
import com.taptap.payment.core.net.IPaymentNetExternal
import com.taptap.payment.core.net.bean.CreateTradeRequestBean
import com.taptap.payment.core.net.bean.CreateTradeResponseBean
import com.taptap.payment.core.net.bean.PaymentConfigBean
import com.taptap.payment.core.net.bean.QueryPayInfoResponseBean
import com.taptap.payment.protocol.bean.ProviderParamsListBean
import com.taptap.payment.protocol.bean.TapTapTransaction

internal object PaymentNetProxy : IPaymentNetExternal {
    /**
     * Set only by init; calling init again replaces the delegate, and later calls go to the new
     * instance.
     */
    private lateinit var paymentNetInstance: IPaymentNetExternal
    override suspend fun cancel(
        merchantId: String?,
        transactionId: String?,
        referenceOrderId: String?
    ): Result<TapTapTransaction> {
        return paymentNetInstance.cancel(merchantId, transactionId, referenceOrderId)
    }

    override suspend fun confirmPaid(
        merchantId: String?,
        transactionId: String?,
        referenceOrderId: String?,
        timeoutMillis: Long
    ): Result<TapTapTransaction> {
        // timeoutMillis is passed through as given; this proxy applies no timeout of its own.
        return paymentNetInstance.confirmPaid(merchantId, transactionId, referenceOrderId, timeoutMillis)
    }

    override suspend fun queryPayInfo(bean: TapTapQueryInfoRequestBean): Result<QueryPayInfoResponseBean> {
        return paymentNetInstance.queryPayInfo(bean)
    }

    override suspend fun refund(
        merchantId: String?,
        transactionId: String?,
        referenceOrderId: String?
    ): Result<TapTapTransaction> {
        return paymentNetInstance.refund(merchantId, transactionId, referenceOrderId)
    }

    override suspend fun getProviderParams(): Result<ProviderParamsListBean> {
        return paymentNetInstance.getProviderParams()
    }

    override suspend fun createTrade(bean: CreateTradeRequestBean): Result<CreateTradeResponseBean> {
        return paymentNetInstance.createTrade(bean)
    }

    override suspend fun getPaymentConfig(): Result<PaymentConfigBean> {
        return paymentNetInstance.getPaymentConfig()
    }

    /**
     * Unlike the other calls, both arguments here are non-null strings.
     */
    override suspend fun authorize(transactionId: String, paramsNonce: String): Result<TapTapTransaction> {
        return paymentNetInstance.authorize(transactionId, paramsNonce)
    }

    /**
     * Must be called before any suspend call on this object; being internal, only this module can
     * set or swap the delegate.
     */
    internal fun init(paymentNetInstance: IPaymentNetExternal) {
        this.paymentNetInstance = paymentNetInstance
    }
}
