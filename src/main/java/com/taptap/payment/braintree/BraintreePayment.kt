/*
 * Runs the braintree payment provider: it collects device data once params arrive, passes that
 * data to trade creation, and carries out a payment by launching a Braintree screen and suspending
 * until a result comes back. setParams builds a BraintreeClient and a DataCollector from the
 * client token and completes a deferred with the data, which getTradeCreationParams waits on for
 * up to three seconds. processPayment rejects bad params, starts an activity on the main thread,
 * then waits on asyncResult on IO. The callback registered in init completes asyncResult, and
 * preparePayment swaps in a fresh one before each payment.
 */
package com.taptap.payment.braintree

import android.app.Activity
import android.content.Intent
import android.text.TextUtils
import com.braintreepayments.api.BraintreeClient
import com.braintreepayments.api.DataCollector
import com.taptap.payment.braintree.convert.BraintreeErrorConvert
import com.taptap.payment.protocol.IPayment
import com.taptap.payment.protocol.ITapSDKManager
import com.taptap.payment.protocol.bean.PaymentMethodBean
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
import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.decodeFromJsonElement

@Service
class BraintreePayment : IPayment {
    private val tapSDKManager: ITapSDKManager? by lazy {
        ServiceManager.getService(ITapSDKManager::class.java)
    }

    companion object {
        const val PROVIDER = "braintree"

        /**
         * Intent extra keys. processPayment puts the token, order, launch and methodType keys on
         * the launch intent.
         */
        const val ARG_TOKEN_KEY = "token"
        const val ARG_ORDER_KEY = "order"
        const val ARG_AMOUNT_KEY = "amount"
        const val ARG_CURRENCY_CODE_KEY = "currencyCode"
        const val ARG_LAUNCH_KEY = "launch"
        const val ARG_METHOD_TYPE_KEY = "methodType"
        const val ARG_ERROR_KEY = "error"

        private const val TAG = "BraintreePayment"
    }

    /**
     * Set by register and held weakly so the provider does not keep the activity alive.
     * processPayment fails early if it has been cleared.
     */
    private var context: WeakReference<Activity?> = WeakReference(null)

    private var clientToken: String? = null
    private var dataCollector: DataCollector? = null
    private var braintreeClient: BraintreeClient? = null
    private var deviceData: String? = null

    /**
     * Completed with null on success or with the error. The init callback reads this property when
     * it fires, so it completes whichever deferred is current at that moment.
     */
    internal var asyncResult = CompletableDeferred<Throwable?>()
    /**
     * Replaced on every setParams. The collection callback completes the instance it captured, not
     * the field.
     */
    private var collectDeviceDataDeferred = CompletableDeferred<String?>()

    private val techTrack: ITapPayTechTrack by lazy {
        ServiceManager.getService(ITapPayTechTrack::class.java) as ITapPayTechTrack
    }

    init {
        // The callback passes its error, or null, straight into asyncResult. A deferred completes
        // only once, so later reports for the same payment are ignored.
        setBraintreeResultCallback(object : BraintreeResultInternalCallback {
            override fun onResult(asyncErr: Throwable?) {
                asyncResult.complete(asyncErr)
            }
        })
    }

    /**
     * Checks run in a fixed order and the first match wins: AUTO_DEBIT always fails, then missing
     * params, then a provider error string, then a cleared activity. Null means the payment may go
     * ahead. Each failure also records a provider_error end type.
     */
    private fun getFailedException(
        paymentMethodType: PaymentMethodBean.Type?,
        braintree: ProviderParamsBean.Braintree?,
    ): PaymentException? {
        if (paymentMethodType == PaymentMethodBean.Type.AUTO_DEBIT) {
            val msg = "paypal AUTO DEBIT paid failed"
            techTrack?.setPaymentDurationEndType("provider_error", msg)
            return PaymentException(code = ErrorCode.PAYMENT_FAILED, message = msg)
        }

        val content =
            braintree ?: return PaymentException(
                code = ErrorCode.PAYMENT_PARAMS_ERROR,
                message = "paypal CONTENT is null"
            ).also {
                techTrack?.setPaymentDurationEndType("provider_error", "paypal CONTENT is null")
            }

        // The error text is turned into a message through BraintreeErrorConvert with the SDK
        // context. That context may be null.
        return content.error?.let {
            techTrack?.setPaymentDurationEndType("provider_error", content.error ?: "")
            PaymentException(
                code = ErrorCode.PAYMENT_FAILED,
                message = BraintreeErrorConvert.explain(tapSDKManager?.context, it)
            )
        } ?: if (context.get() == null) {
            val msg = "paypal context is null"
            techTrack?.setPaymentDurationEndType("provider_error", msg)
            PaymentException(code = ErrorCode.PAYMENT_FAILED, message = msg)
        } else {
            null
        }
    }

    override val provider: String get() {
        return PROVIDER
    }

    override suspend fun getTradeCreationParams(): TradeCreationParams {
        // Cached data is returned at once. If it is empty or null, the call waits for the
        // deferred.
        if (!TextUtils.isEmpty(deviceData)) {
            return TradeCreationParams(deviceData, null)
        }
        // On timeout deviceData stays null, so the next call waits again. If the deferred already
        // holds null, for example because setParams had no token, this returns null immediately.
        deviceData = withTimeoutOrNull(3000) {
            collectDeviceDataDeferred.await()
        }
        return TradeCreationParams(deviceData, null)
    }

    override fun preparePayment() {
        super.preparePayment()
        // Cancelling the old deferred wakes any earlier processPayment still waiting, which then
        // reports PAYMENT_CANCEL. The new deferred means the next await does not reuse a result
        // that has already completed.
        asyncResult.cancel()
        asyncResult = CompletableDeferred()
    }

    override suspend fun processPayment(
        transaction: TapTapTransaction,
        paymentBean: ProcessPaymentParamsBean,
    ): Result<TapTapTransaction> {
        // Decode the provider params; a malformed payload is logged and treated as missing
        val braintree: ProviderParamsBean.Braintree? = paymentBean.providerParams?.let { providerParams ->
            try {
                TapJson.json.decodeFromJsonElement<ProviderParamsBean.Braintree>(providerParams)
            } catch (e: Exception) {
                TapLogger.loge("TapJson", throwable = e)
                null
            }
        }

        // A non-null exception ends the payment before any activity is started.
        val exception = getFailedException(paymentBean.paymentMethodType, braintree)
        if (exception != null) {
            return Result.failure(exception)
        } else {
            withContext(Dispatchers.Main) {
                // An empty package name when no activity is registered is harmless, because the
                // let below skips the launch in that case.
                val packageName = context.get()?.applicationContext?.packageName.orEmpty()
                // An all-lowercase package name, such as "com.example.game", opens
                // BraintreeActivity. A name like "com.Example.Game" opens BraintreeWebActivity.
                // Both intents carry the same extras, and the token from the payment params wins
                // over the one stored by setParams.
                context.get()?.let { activity ->
                    if (packageName.lowercase() == packageName) {
                        techTrack?.setBrainIntentType("braintreeIntent")
                        val intent = Intent(context.get(), BraintreeActivity::class.java).apply {
                            putExtra(ARG_TOKEN_KEY, braintree?.clientToken ?: clientToken)
                            putExtra(ARG_ORDER_KEY, transaction.transactionId)
                            putExtra(ARG_LAUNCH_KEY, true)
                            putExtra(ARG_METHOD_TYPE_KEY, paymentBean.paymentMethodType?.name)
                        }
                        activity.startActivity(intent)
                    } else {
                        techTrack?.setBrainIntentType("braintreeWebIntent")
                        val intent = Intent(context.get(), BraintreeWebActivity::class.java).apply {
                            putExtra(ARG_TOKEN_KEY, braintree?.clientToken ?: clientToken)
                            putExtra(ARG_ORDER_KEY, transaction.transactionId)
                            putExtra(ARG_LAUNCH_KEY, true)
                            putExtra(ARG_METHOD_TYPE_KEY, paymentBean.paymentMethodType?.name)
                        }
                        activity.startActivity(intent)
                    }
                }
            }
            // Suspends until the result callback completes asyncResult. A null result returns the
            // same transaction as success.
            return withContext(Dispatchers.IO) {
                return@withContext try {
                    asyncResult.await()?.let { e ->
                        throw e
                    }
                    Result.success(transaction)
                } catch (e: Throwable) {
                    // PaymentException passes through unchanged, CancellationException becomes
                    // PAYMENT_CANCEL, and any other error becomes PAYMENT_FAILED with its message,
                    // or an empty message if it has none.
                    Result.failure(
                        when (e) {
                            is PaymentException -> {
                                e
                            }

                            is CancellationException -> {
                                PaymentException(
                                    code = ErrorCode.PAYMENT_CANCEL,
                                    message = "BraintreePayment CancellationException"
                                )
                            }

                            else -> {
                                PaymentException(
                                    code = ErrorCode.PAYMENT_FAILED,
                                    message = e.message ?: ""
                                )
                            }
                        }
                    )
                }
            }
        }
    }

    override fun register(activity: Activity) {
        context = WeakReference(activity)
    }

    override fun setParams(params: ProviderParamsListBean.ProviderParamsBean.Params) {
        // Clearing the cache makes getTradeCreationParams wait for the new collection instead of
        // returning data from the previous token.
        deviceData = null
        val collectDeviceDataDeferred = CompletableDeferred<String?>().also { collectDeviceDataDeferred = it }
        clientToken = params.clientToken
        val context = tapSDKManager?.context
        val token = clientToken
        // Completing with null here lets getTradeCreationParams return at once instead of waiting
        // out the three-second timeout.
        if (token == null || context == null) {
            collectDeviceDataDeferred.complete(null)
            return
        }
        braintreeClient = BraintreeClient(
            context,
            token,
        )
        dataCollector = DataCollector(braintreeClient!!)
        dataCollector?.collectDeviceData(context) { data, error ->
            deviceData = data
            // This completes the deferred of the setParams call that started it. A collection
            // error is ignored, and the data may be null.
            collectDeviceDataDeferred.complete(data)
        }
    }
}
