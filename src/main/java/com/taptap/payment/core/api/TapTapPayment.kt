/*
 * Public entry point that forwards payment requests, capability checks and server-side confirm and
 * cancel calls. init wires in the network implementation through PaymentNetProxy and prepares
 * PaymentManager, which the other methods then call into.
 */
package com.taptap.payment.core.api

import android.app.Activity
import android.content.Context

import com.taptap.payment.core.api.bean.TapTapQueryInfoRequestBean
import com.taptap.payment.core.net.IPaymentNetExternal
import com.taptap.payment.core.net.impl.PaymentNetProxy
import com.taptap.payment.core.payments.PaymentManager
import com.taptap.payment.core.utils.paymentScope
import com.taptap.payment.protocol.IPayment
import com.taptap.payment.protocol.bean.PaymentMethodAvailability

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Entry point for TapTap payment functionality
 */
object  TapTapPayment{

    /**
     * Internal, so only this module can supply the network implementation; the proxy is set up
     * before PaymentManager.init runs.
     */
    internal fun init(context: Context, paymentNetInstance: IPaymentNetExternal){
        PaymentNetProxy.init(paymentNetInstance)
        PaymentManager.init(context)
    }

    /**
     * Register custom payment implementation
     *
     * @param payment Custom payment implementation to register
     */
    fun registerPayment(payment: IPayment) {
        PaymentManager.registerPayment(payment)
    }

    /**
     * Returns at once. The config refresh and then the payment run in order on an IO coroutine in
     * paymentScope, so the caller gets results only through listener.
     */
    fun pay(activity: Activity,queryInfoRequestBean: TapTapQueryInfoRequestBean, listener: TapTapPaymentListener) {
        paymentScope.launch(Dispatchers.IO) {
            PaymentManager.refreshConfig()
            PaymentManager.pay(activity, queryInfoRequestBean, listener)
        }
    }

    /**
     * Check if a payment method is supported
     * @param method Name of the payment method to check
     * @return true if the payment method is supported
     */
    fun isPaymentMethodSupported(method: String): Boolean {
        // Only Unavailable with reason UNSUPPORTED gives false; any other result, including
        // Unavailable for other reasons, counts as supported.
        val availability = PaymentManager.checkPaymentMethodAvailability(method)
        return !(availability is PaymentMethodAvailability.Unavailable &&
                availability.reason == PaymentMethodAvailability.Reason.UNSUPPORTED)
    }

    suspend fun confirmTransaction(merchantId: String?, transactionId: String?, orderId: String?): Result<Boolean> {
        // The proxy's success value is dropped and replaced with true, and a failure passes
        // through with the same exception.
        val result = PaymentNetProxy.confirmPaid(merchantId, transactionId, orderId)
        return result.map { true }.fold(
            onSuccess = { Result.success(it) },
            onFailure = { e -> Result.failure(e) }
        )
    }

    suspend fun cancelTransaction(merchantId: String?, transactionId: String?, orderId: String?): Result<Boolean> {
        // Follows the same pattern as confirmTransaction: success becomes true and the failure
        // exception is kept.
        val result = PaymentNetProxy.cancel(merchantId, transactionId, orderId)
        return result.map { true }.fold(
            onSuccess = { Result.success(it) },
            onFailure = { e -> Result.failure(e) }
        )
    }
}
