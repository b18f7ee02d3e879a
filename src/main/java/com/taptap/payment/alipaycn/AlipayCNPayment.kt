/*
 * Runs the Alipay CN payment provider, which opens a native or web pay screen for the order and
 * suspends until that screen reports back. Before calling processPayment, register must have
 * supplied the calling activity, and preparePayment swaps in a fresh deferred. processPayment then
 * decodes the provider params into order info and picks a screen from the payment method. It
 * starts that screen on the main thread and awaits asyncResult. The callback set in init completes
 * asyncResult with null for success or a Throwable for failure.
 */
package com.taptap.payment.alipaycn

import android.app.Activity
import android.content.Intent
import com.taptap.payment.protocol.IPayment
import com.taptap.payment.protocol.bean.ProcessPaymentParamsBean
import com.taptap.payment.protocol.bean.ProviderParamsBean
import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.bean.TradeCreationParams
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.payment.protocol.track.ITapPayTechTrack
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.servicemanager.ServiceManager
import com.taptap.sdk.servicemanager.annotation.Service
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.decodeFromJsonElement
import com.alipay.sdk.app.EnvUtils
import java.lang.ref.WeakReference

@Service
class AlipayCNPayment : IPayment {

    override val provider: String
        get() = PROVIDER

    /**
     * A null completion means success and a Throwable means failure. preparePayment replaces this
     * deferred, so it is reassigned between payments.
     */
    private var asyncResult: CompletableDeferred<Throwable?> = CompletableDeferred()

    /**
     * Weak, so the provider does not keep the activity alive. Until register runs, or after the
     * activity is collected, processPayment fails with "activity is null".
     */
    private var activityRef = WeakReference<Activity>(null)

    /**
     * Every use goes through ?., so tracking is skipped when the lookup yields null.
     */
    private val techTrack: ITapPayTechTrack? by lazy {
        ServiceManager.getService(ITapPayTechTrack::class.java)
    }

    override suspend fun getTradeCreationParams(): TradeCreationParams {
        // This provider supplies no trade creation data, so both fields are null.
        return TradeCreationParams(null, null)
    }

    override fun preparePayment() {
        super.preparePayment()
        // A coroutine still awaiting the previous deferred is cancelled rather than receiving the
        // next payment's result.
        asyncResult.cancel()
        asyncResult = CompletableDeferred()
    }

    override suspend fun processPayment(
        transaction: TapTapTransaction,
        params: ProcessPaymentParamsBean
    ): Result<TapTapTransaction> {
        // A decode error is logged and turned into null, so it ends in the same "orderInfo is
        // null" failure as absent provider params.
        val orderInfo =
            params.providerParams?.let { providerParams ->
                try {
                    TapJson.json.decodeFromJsonElement<ProviderParamsBean.AlipayCN>(
                        providerParams
                    )
                } catch (t: Exception) {
                    TapLogger.loge("TapJson", throwable = t)
                    null
                }
            }

        // Each early failure records an end reason for tracking and returns before any screen is
        // started.
        if (orderInfo == null) {
            techTrack?.setPaymentDurationEndType(
                reason = "alipay_cn_order_info_is_null", message = "orderInfo is null"
            )
            return Result.failure(
                PaymentException(
                    code = ErrorCode.PAYMENT_FAILED, message = "orderInfo is null"
                )
            )
        }

        val activity = activityRef.get()

        if (activity == null) {
            techTrack?.setPaymentDurationEndType(
                reason = "alipay_cn_pay_provider_error", message = "activity is null"
            )
            return Result.failure(
                PaymentException(
                    code = ErrorCode.PAYMENT_FAILED, message = "activity is null"
                )
            )
        }

        val intent: Intent

        // APP_PAY_METHOD needs orderStr and opens AlipayCNNativeActivity, while H5_PAY_METHOD
        // needs orderUrl and opens AlipayCNWebActivity. Any other method, or an empty string,
        // fails.
        if (params.paymentMethod == APP_PAY_METHOD) {
            val appOrderInfo = orderInfo.orderStr
            if (appOrderInfo.isNullOrEmpty()) {
                techTrack?.setPaymentDurationEndType(
                    reason = "alipay_cn_pay_provider_error", message = "orderInfoStr is null"
                )
                return Result.failure(
                    PaymentException(
                        code = ErrorCode.PAYMENT_FAILED, message = "app orderInfoStr is null"
                    )
                )
            }
            intent = Intent(
                activity, AlipayCNNativeActivity::class.java
            ).apply {
                putExtra("order_app_pay_order_info", appOrderInfo)
            }
        } else if (params.paymentMethod == H5_PAY_METHOD) {
            val h5OrderStr = orderInfo.orderUrl
            if (h5OrderStr.isNullOrEmpty()) {
                techTrack?.setPaymentDurationEndType(
                    reason = "alipay_cn_pay_provider_error", message = "orderUrl is null"
                )
                return Result.failure(
                    PaymentException(
                        code = ErrorCode.PAYMENT_FAILED, message = "h5 orderUrl is null"
                    )
                )
            }
            intent = Intent(
                activity, AlipayCNWebActivity::class.java
            ).apply {
                // AlipayCNWebActivity.onCreate reads this key and fails the payment when the value
                // is missing or empty.
                putExtra(AlipayCNWebActivity.EXTRA_ALIPAY_PAY_URL, h5OrderStr)
            }
        } else {
            techTrack?.setPaymentDurationEndType(
                reason = "alipay_cn_pay_provider_error", message = "unknown payment method"
            )
            return Result.failure(
                PaymentException(
                    code = ErrorCode.PAYMENT_FAILED, message = "unknown payment method"
                )
            )
        }

        // startActivity is moved to the main thread because processPayment may be running on
        // another dispatcher.
        withContext(Dispatchers.Main) {
            activity.startActivity(intent)
        }

        // Suspends with no timeout until the init callback completes the deferred, or until
        // preparePayment cancels it. For example, the web screen's returnResult(null) turns into
        // Result.success(transaction).
        val error = asyncResult.await()
        return if (error != null) {
            Result.failure(error)
        } else {
            Result.success(transaction)
        }
    }

    override fun register(activity: Activity) {
        // Each call replaces the reference, so the most recently registered activity is used.
        activityRef = WeakReference(activity)
    }

    companion object {
        /**
         * Returned by provider. APP_PAY_METHOD and H5_PAY_METHOD are compared against
         * params.paymentMethod.
         */
        const val PROVIDER = "alipay_cn"

        const val APP_PAY_METHOD = "alipay_cn_app"

        const val H5_PAY_METHOD = "alipay_cn_wap"

    }

    init {
        // asyncResult is read when the callback fires, so it completes whichever deferred is
        // current then. A second complete on the same deferred returns false and changes nothing,
        // so only the first result of a payment counts.
        setAlipayCNResultCallback(object : AlipayCNResultInternalCallback {
            override fun onResult(e: Throwable?) {
                asyncResult.complete(e)
            }
        })
        // In RND mode the Alipay SDK is switched to its sandbox environment, once each time an
        // instance is created.
        if (TapTapKit.isRND()) {
            EnvUtils.setEnv(EnvUtils.EnvEnum.SANDBOX)
        }
    }
}
