/*
 * Runs one checkout payment for the pay screen. pay starts it through TapTapPayment, and confirm
 * checks a charged order through ConfirmPaymentManager. Both paths end in the same pattern: write
 * the status to savePurchaseStatus, then emit it on purchaseStateChangeEvent. pay only goes ahead
 * while the saved status is Init. startCountDown later sets delayFinish so the screen can close,
 * and Factory supplies the checkout params.
 */
package com.taptap.payment.checkout.page.pay

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.taptap.payment.checkout.api.bean.TapTapCheckOutParams
import com.taptap.payment.checkout.impl.ConfirmPaymentManager
import com.taptap.payment.checkout.net.entity.PurchaseStatusEnum
import com.taptap.payment.checkout.track.CheckOutTechnologyTrack
import com.taptap.payment.core.api.TapTapPayment
import com.taptap.payment.core.api.TapTapPaymentListener
import com.taptap.payment.core.api.bean.TapTapQueryInfoRequestBean
import com.taptap.payment.protocol.bean.PaymentMethodBean
import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.OtherException
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.sdk.kit.internal.TapLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class PayPageViewModel(
    private val checkOutParams: TapTapCheckOutParams?
) : ViewModel() {

    //扣费成功后验证订单
    private val confirmPaymentManager = ConfirmPaymentManager()

    /**
     * Latest purchase status, read by pay as its guard. Nothing in this class sets it back to
     * Init, so after the first pay call any further pay call returns early.
     */
    var savePurchaseStatus: PurchaseStatusEnum = PurchaseStatusEnum.Init

    //支付流程完毕，告诉activity结束
    var delayFinish = MutableStateFlow(false)

    //支付状态变更事件
    var purchaseStateChangeEvent = MutableSharedFlow<PurchaseStatusEnum>(
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    /**
     * Turns any failure into a PurchaseError status, saves it and emits it. A PaymentException is
     * kept as it is, and anything else is wrapped.
     */
    private fun handleFailedStatus(
        e: Throwable,
        data: PaymentMethodBean?
    ) {
        //处理支付失败状态
        val realErr = if (e is PaymentException) {
            e
        } else {
            // For example, an exception with a null message becomes OtherException(NETWORK_ERROR,
            // "").
            OtherException(ErrorCode.NETWORK_ERROR, e.message ?: "")
        }
        val failedStatus = PurchaseStatusEnum.PurchaseError(realErr, data)
        savePurchaseStatus = failedStatus
        // tryEmit never suspends. With one extra buffer slot and DROP_OLDEST it always succeeds,
        // and it drops the oldest pending status when the slot is full.
        purchaseStateChangeEvent.tryEmit(failedStatus)
    }

    fun handleSucceedStatus(result: TapTapTransaction, data: PaymentMethodBean) {
        val succeedStatus = PurchaseStatusEnum.PurchaseSucceed(result, data)
        savePurchaseStatus = succeedStatus
        purchaseStateChangeEvent.tryEmit(succeedStatus)
    }

    /**
     * Checks a transaction that has already been charged. It is reached when the saved status
     * becomes PurchaseConfirming.
     */
    fun confirm(
        context: Context,
        transaction: TapTapTransaction?,
        paymentMethod: PaymentMethodBean
    ) {
        // A missing transaction fails at once, without starting a coroutine.
        if (transaction == null) {
            handleFailedStatus(
                PaymentException(ErrorCode.PAYMENT_FAILED, "Transaction is empty"),
                paymentMethod
            )
            return
        }
        // Runs in viewModelScope, so the check is cancelled if the ViewModel is cleared before it
        // returns.
        viewModelScope.launch {
            val param = ConfirmPaymentManager.Params(
                orderId = transaction.referenceOrderId,
                method = paymentMethod,
                transactionId = transaction.transactionId,
                merchantId = checkOutParams?.merchantId
            )
            val confirmResult =
                confirmPaymentManager.confirmPaid(context, param)
            // A failed confirm call maps through handleFailedStatus, so non-payment errors become
            // NETWORK_ERROR.
            confirmResult.exceptionOrNull()?.let {
                handleFailedStatus(it, paymentMethod)
            }
            if (confirmResult.isSuccess) {
                // If the result succeeded but holds null, nothing is emitted and the saved status
                // stays as it was.
                val isSuccess = confirmResult.getOrNull() ?: return@launch
                // true gives PurchaseSucceed; false gives a PAYMENT_FAILED error.
                if (isSuccess) {
                    //对账成功
                    handleSucceedStatus(transaction, paymentMethod)
                } else {
                    //对账失败
                    handleFailedStatus(
                        PaymentException(ErrorCode.PAYMENT_FAILED, "Confirm payment failed"),
                        paymentMethod
                    )
                }
            }
        }
    }


    /**
     * Starts a payment with the chosen method, using the transaction id from the checkout params.
     */
    fun pay(activity: Activity, bean: PaymentMethodBean?) {
        //当前订单正在支付中
        if (savePurchaseStatus !is PurchaseStatusEnum.Init) return
        // A null bean or empty method fails synchronously. The coroutine starts at once on the
        // main thread, so the Processing status is set before a second call can pass the check.
        if (bean != null && !TextUtils.isEmpty(bean.method)) {
            // The guard above and this coroutine both run on the main thread.
            viewModelScope.launch(Dispatchers.Main.immediate) {
                CheckOutTechnologyTrack.SessionDuration.setMethod(bean.method)
                CheckOutTechnologyTrack.SessionDuration.setProvider(bean.provider)
                //支付前更新状态
                val processStatus = PurchaseStatusEnum.PurchaseProcessing
                savePurchaseStatus = processStatus
                purchaseStateChangeEvent.tryEmit(processStatus)
                // The listener callbacks write savePurchaseStatus directly. onCreated and
                // onProcess only log.
                TapTapPayment.pay(
                    activity = activity,
                    TapTapQueryInfoRequestBean(
                        transactionId = checkOutParams?.transactionId ?: "",
                        method = bean.method,
                        methodType = bean.type,
                        methodHash = bean.methodHash,
                        methodParams = bean.stripeNewCardParams,
                    ),
                    listener = object : TapTapPaymentListener {
                        override fun onCreated(transaction: TapTapTransaction) {
                            TapLogger.logd("PayPageViewModel", "onCreated: $transaction")
                        }

                        override fun onFailure(
                            transaction: TapTapTransaction?, e: PaymentException
                        ) {
                            // resolvePurchaseFailure sends a non-cancel error that still carries a
                            // transaction to PurchaseConfirming. A cancel, or a null transaction,
                            // gives PurchaseError. For example, a network error with a transaction
                            // goes to confirmation, while a user cancel becomes an error.
                            savePurchaseStatus = resolvePurchaseFailure(
                                transaction = transaction,
                                error = e,
                                paymentMethod = bean
                            )
                            purchaseStateChangeEvent.tryEmit(savePurchaseStatus)
                        }

                        override fun onProcess(transaction: TapTapTransaction) {
                            TapLogger.logd("PayPageViewModel", "onProcess: $transaction")
                        }

                        override fun onSuccess(transaction: TapTapTransaction) {
                            // Success goes through the same save-then-emit path as a confirmed
                            // order.
                            handleSucceedStatus(transaction, bean)
                        }
                    },
                )
            }
        } else {
            // A null bean is kept in the error status as given. Because the status is no longer
            // Init, later pay calls are ignored.
            savePurchaseStatus = PurchaseStatusEnum.PurchaseError(
                PaymentException(ErrorCode.PAYMENT_FAILED, "Payment method is empty"),
                bean
            )
            purchaseStateChangeEvent.tryEmit(savePurchaseStatus)
        }
    }

    /**
     * Each call starts its own timer. delayFinish is a StateFlow, so setting true again after it
     * is already true emits nothing new.
     */
    fun startCountDown(delayMillis: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            delay(delayMillis)
            delayFinish.value = true
        }
    }

    class Factory(
        private val checkOutParams: TapTapCheckOutParams?
    ) : ViewModelProvider.NewInstanceFactory() {
        /**
         * Returns a PayPageViewModel for whatever class is requested, built with the params the
         * factory holds.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return PayPageViewModel(checkOutParams) as T
        }
    }
}
