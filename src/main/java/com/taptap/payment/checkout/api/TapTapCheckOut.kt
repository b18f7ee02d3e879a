/*
 * Starts a checkout. Builder checks that the checkout module is initialized and that params were
 * given. open() then records start events and registers a callback that turns the internal
 * CheckoutResult into a TapPaymentResult for the caller. Last, it launches PaymentActivity with
 * the params. That callback is registered before the activity is started, and each of its three
 * handled outcomes also closes session-duration tracking with its response code name.
 */
package com.taptap.payment.checkout.api

import android.app.Activity
import android.content.Intent
import com.taptap.payment.checkout.api.bean.TapTapCheckOutParams
import com.taptap.payment.checkout.impl.CheckoutResult
import com.taptap.payment.checkout.impl.TapCheckoutResultInternalCallback
import com.taptap.payment.checkout.impl.setTapCheckoutResultCallback
import com.taptap.payment.checkout.initializer.TapCheckoutStarter
import com.taptap.payment.checkout.page.PaymentActivity
import com.taptap.payment.checkout.track.CheckOutBusinessTrack
import com.taptap.payment.checkout.track.CheckOutTechnologyTrack
import com.taptap.payment.protocol.bean.TapPaymentResponseCode
import com.taptap.payment.protocol.bean.TapPaymentResult
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.exception.TapSdkNotInitializedException
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * The constructor is private, so instances come only from Builder.build(), after its checks pass.
 */
class TapTapCheckOut private constructor(
    private var checkOutParams: TapTapCheckOutParams,
) {


    fun open(activity: Activity, listener: TapCheckResultCallback) {
        // just like open Activity
        CheckOutBusinessTrack.paymentStart(
            checkOutParams.referenceOrderId,
            checkOutParams.businessType
        )
        CheckOutTechnologyTrack.paymentStart(
            checkOutParams.referenceOrderId,
            checkOutParams.businessType
        )
        // Results of a kind other than Cancel, Succeed or Failed match none of the branches below,
        // so for them the listener is never called.
        setTapCheckoutResultCallback(
            object : TapCheckoutResultInternalCallback {
                override fun onResult(checkoutResult: CheckoutResult) {
                    if (checkoutResult is CheckoutResult.Cancel) {
                        CheckOutTechnologyTrack.SessionDuration.sessionEndTime(
                            TapPaymentResponseCode.USER_CANCELED.name,
                            "User canceled"
                        )
                        // A cancel reaches the caller as USER_CANCELED with no transaction and no
                        // message.
                        listener.onCheckResultUpdated(
                            TapPaymentResult(
                                TapPaymentResponseCode.USER_CANCELED
                            ), null
                        )
                    } else if (checkoutResult is CheckoutResult.Succeed) {
                        CheckOutTechnologyTrack.SessionDuration.sessionEndTime(
                            TapPaymentResponseCode.OK.name,
                            "success"
                        )
                        // Only the success path passes a transaction to the listener.
                        listener.onCheckResultUpdated(
                            TapPaymentResult(TapPaymentResponseCode.OK),
                            checkoutResult.tapTapTransaction
                        )
                    } else if (checkoutResult is CheckoutResult.Failed) {
                        CheckOutTechnologyTrack.SessionDuration.sessionEndTime(
                            checkoutResult.tapPaymentResponseCode.name,
                            "error: ${checkoutResult.debugMessage}"
                        )
                        // A failure keeps its own response code and debug message, and the
                        // transaction is null.
                        listener.onCheckResultUpdated(
                            TapPaymentResult(
                                checkoutResult.tapPaymentResponseCode,
                                checkoutResult.debugMessage
                            ), null
                        )
                    }
                }
            }
        )

        val intent = Intent(activity, PaymentActivity::class.java)
        // The params are put into the intent as a Parcelable through
        // TapTapCheckOutParams.writeToParcel, so every field must survive that class's parcel
        // round trip.
        intent.putExtra("checkout_params", checkOutParams)
        // MainScope dispatches on the main thread and posts the work, so open() returns before
        // startActivity runs, even when called from the main thread.
        MainScope().launch {
            activity.startActivity(intent)
        }
    }


    class Builder {
        /**
         * Stays null until params() is called, and build() rejects that case.
         */
        private var checkOutParams: TapTapCheckOutParams? = null


        /**
         * Returns null instead of throwing when the module is not initialized or no params were
         * set. The exceptions are only created for logging, so callers have to null-check the
         * result.
         */
        fun build(): TapTapCheckOut? {
            if (!TapCheckoutStarter.hasInited()) {
                val err = "TapTapCheckOut not init"
                TapLogger.loge("TapTapCheckOut", err, TapSdkNotInitializedException(err))
                return null
            }

            // A local copy of the var lets the compiler smart-cast it to non-null.
            val checkOutParams = checkOutParams
            if (checkOutParams == null) {
                val err = "checkOutParams is null"
                TapLogger.loge("TapTapCheckOut", err, IllegalArgumentException(err))
                return null
            }

            return TapTapCheckOut(checkOutParams)
        }

        /**
         * Returns the builder itself so calls can be chained; a second call replaces the earlier
         * params.
         */
        fun params(checkOutParams: TapTapCheckOutParams) = apply {
            this.checkOutParams = checkOutParams
        }
    }
}
