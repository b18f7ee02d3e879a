package com.taptap.payment.core.net.impl

import com.taptap.payment.core.api.bean.TapTapQueryInfoRequestBean
import com.taptap.payment.core.net.IPaymentNetExternal
import com.taptap.payment.core.net.bean.CreateTradeRequestBean
import com.taptap.payment.core.net.bean.CreateTradeResponseBean
import com.taptap.payment.core.net.bean.PaymentConfigBean
import com.taptap.payment.core.net.bean.QueryPayInfoResponseBean
import com.taptap.payment.protocol.bean.ProviderParamsListBean
import com.taptap.payment.protocol.bean.TapTapTransaction

/**
 * Process-wide singleton that forwards each call unchanged to one delegate and passes its Result
 * back as is.
 */
object PaymentNetProxy : IPaymentNetExternal {
    /**
     * Every override reads this field, so calling any of them before init throws
     * UninitializedPropertyAccessException instead of returning a failed Result.
     */
    private lateinit var paymentNetInstance: IPaymentNetExternal
    override suspend fun cancel(
        appId: String,
        orderId: String,
        tradeNo: String
    ): Result<TapTapTransaction> {
        return paymentNetInstance.cancel(appId, orderId, tradeNo)
    }

    override suspend fun confirmPaid(
        appId: String,
        orderId: String,
        tradeNo: String,
        amount: Long
    ): Result<TapTapTransaction> {
        return paymentNetInstance.confirmPaid(appId, orderId, tradeNo, amount)
    }

    override suspend fun queryPayInfo(bean: TapTapQueryInfoRequestBean): Result<QueryPayInfoResponseBean> {
        return paymentNetInstance.queryPayInfo(bean)
    }

    override suspend fun refund(
        appId: String,
        orderId: String,
        tradeNo: String
    ): Result<TapTapTransaction> {
        return paymentNetInstance.refund(appId, orderId, tradeNo)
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

    override suspend fun authorize(appId: String, code: String): Result<TapTapTransaction> {
        return paymentNetInstance.authorize(appId, code)
    }

    /**
     * Only module code can set the delegate. A second call replaces it, and later calls go to the
     * new instance.
     */
    internal fun init(paymentNetInstance: IPaymentNetExternal) {
        this.paymentNetInstance = paymentNetInstance
    }
}
