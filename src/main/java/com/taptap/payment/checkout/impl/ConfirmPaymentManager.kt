/*
 * Runs a payment confirmation step that ends in a Result. confirmPaid records tracking data,
 * checks the transaction id, then shows a confirm dialog and suspends on a shared
 * CompletableDeferred. The sure button confirms the transaction in the background. The cancel
 * button cancels it. Any confirm failure or dialog error goes to confirmError, which cancels the
 * transaction and completes the deferred with a PaymentException. Background work runs on an IO
 * scope with a SupervisorJob, so one failing launch does not cancel the others.
 */
package com.taptap.payment.checkout.impl

import android.content.Context
import android.text.TextUtils
import com.taptap.payment.checkout.page.pay.dialog.ConfirmPaymentDialog
import com.taptap.payment.checkout.track.CheckOutBusinessTrack
import com.taptap.payment.checkout.track.CheckOutTechnologyTrack
import com.taptap.payment.core.api.TapTapPayment
import com.taptap.payment.protocol.bean.PaymentMethodBean
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class ConfirmPaymentManager {

    /**
     * Input for one confirmation; every field may be null, but confirmPaid fails at once when
     * transactionId is null or empty.
     */
    data class Params(
        val orderId: String?,
        val method: PaymentMethodBean?,
        val transactionId: String?,
        val merchantId: String?,
    )

    private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Always completes the deferred with a failure. The error code tells the cases apart:
     * PAYMENT_FAILED when the cancel call throws, PAYMENT_DOUBLE_CONFIRM_ERROR when it returns
     * without throwing. Both cases carry the caller's errMsg.
     */
    private fun confirmError(
        params: Params,
        deferred: CompletableDeferred<Result<Boolean>>,
        errMsg: String,
    ) {
        scope.launch {
            // runCatching catches only exceptions thrown by cancelTransaction itself, so result is
            // failed only when that call throws.
            val result = Result.runCatching {
                TapTapPayment.cancelTransaction(
                    merchantId = params.merchantId,
                    transactionId = params.transactionId,
                    orderId = params.orderId,
                )
            }

            if (result.isFailure) {
                val errCode = ErrorCode.PAYMENT_FAILED
                CheckOutTechnologyTrack.ConfirmPayment.error(
                    isDoubleConfirm = false,
                    errorMessage = errMsg,
                    confirmOrderEndType = errCode.toString()
                )
                deferred.complete(Result.failure(PaymentException(errCode, errMsg)))
            }
            if (result.isSuccess) {
                result.getOrThrow().also {
                    val errCode = ErrorCode.PAYMENT_DOUBLE_CONFIRM_ERROR
                    CheckOutTechnologyTrack.ConfirmPayment.error(
                        isDoubleConfirm = false,
                        errorMessage = errMsg,
                        confirmOrderEndType = errCode.toString()
                    )
                    deferred.complete(
                        Result.failure(
                            PaymentException(
                                errCode,
                                errMsg,
                            )
                        )
                    )
                }
            }
        }
    }

    /**
     * Completes the deferred only from the dialog callbacks, or through confirmError when building
     * or showing the dialog throws.
     */
    private fun retryConfirmPurchase(
        context: Context,
        params: Params,
        deferred: CompletableDeferred<Result<Boolean>>,
    ) {
        CheckOutTechnologyTrack.ConfirmPayment.doubleCheckStart()
        // Covers building the dialog, show and the view tracking; the button callbacks run later,
        // outside this runCatching.
        val result = kotlin.runCatching {
            ConfirmPaymentDialog(context, onSure = {
                // 重试
                CheckOutBusinessTrack.StatusPage.clickConfirmDialogSureButton(
                    transactionId = params.transactionId
                )
                scope.launch {
                    // Runs on the IO scope, so the dialog callback returns at once while the
                    // confirmation is in flight.
                    val result = TapTapPayment.confirmTransaction(
                        merchantId = params.merchantId,
                        transactionId = params.transactionId,
                        orderId = params.orderId,
                    )
                    // On success the caller gets the call's value. On failure the exception
                    // message, or a fixed fallback when it is null, goes to confirmError, which
                    // also cancels the transaction.
                    if (result.isSuccess) {
                        deferred.complete(Result.success(result.getOrThrow()))
                        CheckOutTechnologyTrack.ConfirmPayment.succeed()
                    }
                    result.exceptionOrNull()?.let { exp ->
                        confirmError(
                            params,
                            deferred,
                            errMsg = exp.message ?: "confirm order failed, confirm error"
                        )
                    }
                }
            }, onCancel = {
                CheckOutBusinessTrack.StatusPage.clickConfirmDialogCancelButton(
                    transactionId = params.transactionId
                )
                CheckOutTechnologyTrack.ConfirmPayment.cancel()
                scope.launch {
                    // A user cancel is always a failure for the caller: PAYMENT_CANCEL when
                    // cancelTransaction succeeds, PAYMENT_FAILED with "cancel order failed" when
                    // it fails.
                    val result = TapTapPayment.cancelTransaction(
                        merchantId = params.merchantId,
                        transactionId = params.transactionId,
                        orderId = params.orderId,
                    )
                    if (result.isFailure) {
                        deferred.complete(
                            Result.failure(
                                PaymentException(
                                    ErrorCode.PAYMENT_FAILED,
                                    "cancel order failed"
                                )
                            )
                        )
                    }
                    if (result.isSuccess) {
                        result.getOrThrow().also {
                            deferred.complete(
                                Result.failure(
                                    PaymentException(
                                        ErrorCode.PAYMENT_CANCEL,
                                        "confirm order failed, user cancel"
                                    )
                                )
                            )
                        }
                    }
                }
            }).show()
            CheckOutBusinessTrack.StatusPage.viewConfirmPaymentDialog(
                transactionId = params.transactionId
            )
        }
        // A dialog that cannot be shown still cancels the transaction, through confirmError.
        if (result.isFailure) {
            confirmError(params, deferred, errMsg = "confirm order failed, dialog show error")
        }
    }

    /**
     * Suspends until one of the paths completes the deferred, and reports outcomes as a Result.
     * Tracking setup runs before validation, so a missing transactionId is still tracked, with
     * empty strings in place of the null values.
     */
    suspend fun confirmPaid(context: Context, params: Params): Result<Boolean> {
        CheckOutTechnologyTrack.ConfirmPayment.confirmOrderStart()
        CheckOutTechnologyTrack.ConfirmPayment.setPaymentMethod(
            method = params.method?.method ?: "",
            provider = params.method?.provider ?: ""
        )
        CheckOutTechnologyTrack.ConfirmPayment.setTransactionId(transactionId = params.transactionId ?: "")
        val deferred = CompletableDeferred<Result<Boolean>>()
        // TextUtils.isEmpty is true for both null and "". For example, a null transactionId
        // returns PAYMENT_FAILED here, and no dialog or network call happens.
        if (TextUtils.isEmpty(params.transactionId)) {
            return Result.failure(
                PaymentException(
                    ErrorCode.PAYMENT_FAILED,
                    "confirm order failed, purchaseId is empty"
                )
            )
        }
        retryConfirmPurchase(context, params, deferred)
        // CompletableDeferred keeps the first value completed into it and ignores later complete
        // calls, so await returns that first value.
        return deferred.await()
    }
}
