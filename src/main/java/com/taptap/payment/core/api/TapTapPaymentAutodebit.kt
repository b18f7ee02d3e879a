/*
 * Starts a payment, logging the user in first if no session exists. Both branches run the same
 * sequence on paymentScope with Dispatchers.IO: PaymentManager.refreshConfig, then
 * PaymentManager.pay with the given listener. Config is therefore refreshed before every payment
 * attempt, and pay always runs off the main thread.
 */
package com.taptap.payment.core.api

import com.taptap.payment.core.api.bean.TapTapPayInfoBean
import com.taptap.payment.core.payments.PaymentManager
import com.taptap.payment.core.utils.paymentScope
import com.taptap.payment.protocol.utils.TapPaymentLoginUtils
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 支付
 * 支持自动调起扣费
 */
fun TapTapPayment.pay(
    payInfo: TapTapPayInfoBean,
    listener: TapTapPaymentListener
) {
    // Without a session, login is started on payInfo.activity and the payment is deferred until
    // the login success callback fires.
    if (!TapPaymentLoginUtils.hasLogin()) {
        val callback = object : TapTapCallback<String> {
            override fun onSuccess(result: String) {
                // Same order as the logged-in branch: the config refresh runs before pay is
                // called.
                paymentScope.launch(Dispatchers.IO) {
                    PaymentManager.refreshConfig()
                    PaymentManager.pay(payInfo, listener)
                }
            }

            override fun onCancel() {
                super.onCancel()
            }

            override fun onFail(exception: TapTapException) {
                exception.printStackTrace()
            }
        }
        TapPaymentLoginUtils.login(
            payInfo.activity,
            callback
        )
    } else {
        paymentScope.launch(Dispatchers.IO) {
            PaymentManager.refreshConfig()
            PaymentManager.pay(payInfo, listener)
        }
    }
}
