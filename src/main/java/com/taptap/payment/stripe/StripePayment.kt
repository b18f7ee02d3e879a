/*
 * Implements IPayment for Stripe. It turns the provider params sent by the server into a Stripe
 * payment-intent confirmation, launches StripeActivity with it, and suspends until a result comes
 * back through a callback. processPayment decodes and checks the params, then takes either a
 * new-card path or a saved-method path; both build ConfirmPaymentIntentParams and meet in
 * stripePay. register must supply the Activity first, and preparePayment should run before each
 * payment so that a fresh deferred is awaited. The shared state is asyncResult: the init callback
 * completes whichever deferred it holds when the result arrives, with null meaning success and a
 * Throwable meaning failure.
 */
package com.taptap.payment.stripe

import android.app.Activity
import android.content.Intent
import com.stripe.android.PaymentConfiguration
import com.stripe.android.model.CardParams
import com.stripe.android.model.ConfirmPaymentIntentParams
import com.stripe.android.model.PaymentMethodCreateParams
import com.taptap.payment.protocol.IPayment
import com.taptap.payment.protocol.bean.PaymentMethodAvailability
import com.taptap.payment.protocol.bean.ProcessPaymentParamsBean
import com.taptap.payment.protocol.bean.ProviderParamsBean
import com.taptap.payment.protocol.bean.ProviderParamsListBean
import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.bean.TradeCreationParams
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.payment.protocol.track.ITapPayTechTrack
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.servicemanager.ServiceManager
import com.taptap.sdk.servicemanager.annotation.Service
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.decodeFromJsonElement
import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException

@Service
class StripePayment : IPayment {

    companion object {
        /**
         * NEW_CARD_METHOD and PROVIDER both hold "stripe", the same literal that processPayment
         * compares bean.paymentMethod against to choose the new-card path.
         */
        const val NEW_CARD_METHOD = "stripe"
        const val PROVIDER = "stripe"
    }

    override val provider: String = "stripe"

    /**
     * The Activity is held weakly so a finished screen can be collected, so every use goes through
     * get() and must cope with null.
     */
    private var context: WeakReference<Activity> = WeakReference(null)
    /**
     * Stored by setParams as a fallback; stripePay uses the key inside the per-payment provider
     * params whenever that one is present.
     */
    private var publishableKey: String? = null

    /**
     * 埋点统计
     */
    private val techTrack: ITapPayTechTrack by lazy {
        // Resolved through ServiceManager on first access only.
        ServiceManager.getService(ITapPayTechTrack::class.java) as ITapPayTechTrack
    }

    init {
        // The callback reads asyncResult when it fires, not when it is registered, so the deferred
        // that preparePayment swapped in is the one that gets completed.
        setStripeResultCallback(object : StripeResultInternalCallback {
            override fun onResult(result: Throwable?) {
                asyncResult.complete(result)
            }
        })
    }

    override fun register(activity: Activity) {
        context = WeakReference(activity)
    }

    /**
     * 用于等待 StripeActivity 回调的异步结果
     */
    internal var asyncResult = CompletableDeferred<Throwable?>()

    override fun preparePayment() {
        super.preparePayment()
        // Cancelling the old deferred makes any coroutine still awaiting it resume with a
        // CancellationException, which stripePay maps to PAYMENT_CANCEL; a later complete on a
        // cancelled deferred has no effect.
        asyncResult.cancel()
        asyncResult = CompletableDeferred()
    }

    override fun setParams(params: ProviderParamsListBean.ProviderParamsBean.Params) {
        publishableKey = params.publishableKey
    }

    override fun checkPaymentMethodAvailability(method: String): PaymentMethodAvailability {
        return super.checkPaymentMethodAvailability(method)
    }

    override suspend fun getTradeCreationParams(): TradeCreationParams {
        // Returns both fields as null.
        return TradeCreationParams(null, null)
    }

    override suspend fun processPayment(
        transaction: TapTapTransaction,
        bean: ProcessPaymentParamsBean
    ): Result<TapTapTransaction> {
        val providerParams = bean.providerParams
        // A missing providerParams and one that fails to decode both give null; decode errors are
        // logged rather than thrown.
        val providerParamsBean: ProviderParamsBean.Stripe? = if (providerParams != null) {
            try {
                TapJson.json.decodeFromJsonElement<ProviderParamsBean.Stripe>(providerParams)
            } catch (e: Exception) {
                TapLogger.loge("TapJson", throwable = e)
                null
            }
        } else {
            null
        }
        if (providerParamsBean == null) {
            techTrack?.setPaymentDurationEndType(
                "provider_error",
                "Stripe CONTENT is null"
            )
            return Result.failure(
                PaymentException(
                    ErrorCode.PAYMENT_PARAMS_ERROR,
                    "Stripe CONTENT is null"
                )
            )
        }
        // A non-empty error from the server stops the payment before any Stripe call, and its text
        // goes into both the tracking record and the exception.
        if (!providerParamsBean.error.isNullOrEmpty()) {
            techTrack?.setPaymentDurationEndType(
                "provider_error",
                "Stripe error: ${providerParamsBean.error}"
            )
            return Result.failure(
                PaymentException(
                    ErrorCode.PAYMENT_PARAMS_ERROR,
                    "Stripe error: ${providerParamsBean.error}"
                )
            )
        }
        // "stripe" marks a newly entered card, so paymentMethodParams must be a CardParams; any
        // other method value pays with the paymentMethodId sent by the server.
        if (bean.paymentMethod == "stripe") {
            val params = bean.paymentMethodParams as? CardParams
            if (params == null) {
                // If the Activity has been released, the failure message falls back to an empty
                // string.
                val message = context.get()?.getString(R.string.stripe_card_page_purchase_input_card_invalid) ?: ""
                return Result.failure(PaymentException(ErrorCode.PAYMENT_FAILED, message))
            }
            return stripePayWithNewCard(transaction, providerParamsBean, params)
        } else {
            val paymentMethodToken = providerParamsBean.paymentMethodId
            if (paymentMethodToken == null) {
                val message = context.get()?.getString(R.string.stripe_card_page_purchase_input_card_invalid) ?: ""
                return Result.failure(PaymentException(ErrorCode.PAYMENT_FAILED, message))
            }
            return stripePayWithPaymentId(transaction, providerParamsBean, paymentMethodToken)
        }
    }

    private suspend fun stripePayWithNewCard(
        transaction: TapTapTransaction,
        providerParams: ProviderParamsBean.Stripe,
        cardParams: CardParams
    ): Result<TapTapTransaction> {
        val paymentMethodParams = PaymentMethodCreateParams.createCard(cardParams)
        val confirmPaymentIntentParams = ConfirmPaymentIntentParams.createWithPaymentMethodCreateParams(
            paymentMethodCreateParams = paymentMethodParams,
            clientSecret = providerParams.paymentIntent ?: ""
        )
        return stripePay(transaction, providerParams, confirmPaymentIntentParams)
    }

    private suspend fun stripePayWithPaymentId(
        transaction: TapTapTransaction,
        providerParams: ProviderParamsBean.Stripe,
        paymentMethodToken: String
    ): Result<TapTapTransaction> {
        // Without the payment intent's secret Stripe cannot confirm, so the payment fails here.
        val clientSecret = providerParams.paymentIntent
            ?: return Result.failure(PaymentException(ErrorCode.PAYMENT_PARAMS_ERROR, "Stripe paymentIntent is null"))
        val confirmPaymentIntentParams = ConfirmPaymentIntentParams
            .createWithPaymentMethodId(paymentMethodToken, clientSecret)

        return stripePay(transaction, providerParams, confirmPaymentIntentParams)
    }

    private suspend fun stripePay(
        transaction: TapTapTransaction,
        providerParams: ProviderParamsBean.Stripe,
        params: ConfirmPaymentIntentParams
    ): Result<TapTapTransaction> {
        // The per-payment key wins: with providerParams.publishableKey set to A and the stored key
        // set to B, the result is A; B is used only when A is null.
        val token = providerParams.publishableKey ?: publishableKey
        if (token == null || context.get() == null) {
            techTrack?.setPaymentDurationEndType(
                "provider_error",
                "stripePay publishableKey is null or context is null"
            )
            return Result.failure(
                PaymentException(
                    ErrorCode.PAYMENT_FAILED,
                    "Stripe publishableKey is null or context is null"
                )
            )
        }
        val activity = context.get()!!
        // Stripe's global configuration is set up with the chosen key on every payment, before the
        // activity starts.
        PaymentConfiguration.init(activity.applicationContext, token)
        // The activity is started on the main thread, and its extras carry the confirmation
        // params, the key and the transaction id.
        withContext(Dispatchers.Main) {
            val intent = Intent(context.get(), StripeActivity::class.java)
            context.get()?.also {
                intent.apply {
                    putExtra("params", params)
                    putExtra("token", token)
                    putExtra("launch", true)
                    putExtra("orderId", transaction.transactionId)
                    it.startActivity(this)
                }
            }
        }
        // 在 IO 线程等待 StripeActivity 回调的结果
        return withContext(Dispatchers.IO) {
            try {
                // Suspends until the callback completes the deferred; a non-null Throwable is
                // rethrown so that it reaches the mapping below.
                val waitResult = asyncResult.await()
                if (waitResult != null) {
                    throw waitResult
                }

                Result.success(transaction)
            } catch (e: Throwable) {
                // A PaymentException passes through unchanged. A cancellation, including a
                // deferred cancelled by preparePayment, becomes PAYMENT_CANCEL. Anything else
                // becomes PAYMENT_FAILED with its message, or an empty one.
                Result.failure(
                    when (e) {
                        is PaymentException -> {
                            e
                        }

                        is CancellationException -> {
                            PaymentException(ErrorCode.PAYMENT_CANCEL, "StripePayment CancellationException")
                        }

                        else -> {
                            PaymentException(ErrorCode.PAYMENT_FAILED, e.message ?: "")
                        }
                    }
                )
            }
        }
    }
}
