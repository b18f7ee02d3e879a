/*
 * Implements the "alipay_plus" payment provider. For trade creation it supplies device data and a
 * result URL. In processPayment it checks the decoded provider params, opens AlipayPlusActivity
 * with the payment URL, and suspends until a result arrives. The result comes through asyncResult,
 * which the callback set in init completes with null on success or a throwable on failure.
 * register must supply an Activity before processPayment, because both the screen size and the
 * launch need it, and preparePayment replaces the deferred left by the previous payment.
 */
package com.taptap.payment.alipay

import android.app.Activity
import android.content.Intent
import com.taptap.payment.alipay.convert.AlipayErrorConvert
import com.taptap.payment.protocol.IPayment
import com.taptap.payment.protocol.ITapSDKManager
import com.taptap.payment.protocol.bean.PaymentMethodAvailability
import com.taptap.payment.protocol.bean.PaymentMethodBean
import com.taptap.payment.protocol.bean.ProcessPaymentParamsBean
import com.taptap.payment.protocol.bean.ProviderParamsBean
import com.taptap.payment.protocol.bean.ProviderParamsListBean
import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.bean.TradeCreationParams
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.payment.protocol.track.ITapPayTechTrack
import com.taptap.payment.protocol.utils.TapDeviceUtils
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.servicemanager.ServiceManager
import com.taptap.sdk.servicemanager.annotation.Service
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer
import java.lang.ref.WeakReference
import java.util.HashMap
import java.util.TimeZone
import java.util.concurrent.CancellationException

@Service
class AlipayPlusPayment : IPayment {

    private val techTrack: ITapPayTechTrack? by lazy {
        ServiceManager.getService(ITapPayTechTrack::class.java)
    }

    /**
     * Held weakly so this provider does not keep an Activity alive. If the Activity has been
     * collected, processPayment fails with "ALIPAY context is null".
     */
    private var context: WeakReference<Activity> = WeakReference(null)

    companion object {
        const val TAG = "AlipayPlusPayment"
        const val PROVIDER = "alipay_plus"
        const val ARG_METHOD_KEY = "method"
        const val ARG_NEED_AUTH_CODE_KEY = "needAuthCode"
        const val ARG_URL_KEY = "url"
        const val ARG_ERROR_KEY = "error"
        const val ARG_TRANSACTION_KEY = "transaction"
        const val PROVIDER_ERROR_END_TYPE = "provider_error"
        val tapSDKManager: ITapSDKManager? by lazy {
            ServiceManager.getService(ITapSDKManager::class.java)
        }

        fun createResultUrl(): String {
            return "com.taptap.payment://${tapSDKManager?.packageName}/$PROVIDER/result"
        }
    }

    init {
        // The callback completes whichever deferred asyncResult holds when the result arrives. A
        // second completion of the same deferred is ignored.
        setAlipayPlusResultCallback(object :
                AlipayPlusResultInternalCallback {
            override fun onResult(e: Throwable?) {
                asyncResult.complete(e)
            }
        })
    }

    /**
     * Builds a flat JSON object of strings. deviceTokenId falls back to an empty string, and the
     * two screen fields are left out when no Activity is registered.
     */
    private fun deviceData(): String {
        val deviceData = HashMap<String, String>()
        deviceData["osType"] = "ANDROID"
        deviceData["deviceTokenId"] = tapSDKManager?.geDeviceID() ?: ""
        deviceData["timeZone"] = TimeZone.getDefault().id
        deviceData["deviceBrand"] = TapDeviceUtils.deviceBrand
        deviceData["deviceModel"] = TapDeviceUtils.deviceModel
        context.get()?.let {
            deviceData["screenHeight"] = TapDeviceUtils.getDeviceSize(it)[0].toString()
            deviceData["screenWidth"] = TapDeviceUtils.getDeviceSize(it)[1].toString()
        }
        return Json.encodeToString(deviceData)
    }

    override fun checkPaymentMethodAvailability(paymentMethod: String): PaymentMethodAvailability {
        return super.checkPaymentMethodAvailability(paymentMethod)
    }

    override val provider: String get() {
        return PROVIDER
    }

    override suspend fun getTradeCreationParams(): TradeCreationParams {
        return TradeCreationParams(deviceData(), createResultUrl())
    }

    override fun register(activity: Activity) {
        context = WeakReference(activity)
    }

    override fun setParams(params: ProviderParamsListBean.ProviderParamsBean.Params) {
        super.setParams(params)
    }

    override fun preparePayment() {
        super.preparePayment()
        // Cancelling the old deferred makes a processPayment still awaiting it resume with a
        // CancellationException. The catch in processPayment maps that to PAYMENT_CANCEL.
        asyncResult.cancel()
        asyncResult = CompletableDeferred()
    }

    private var asyncResult: CompletableDeferred<Throwable?> = CompletableDeferred()

    override suspend fun processPayment(
        transaction: TapTapTransaction, params: ProcessPaymentParamsBean
    ): Result<TapTapTransaction> {

        // parse provider params
        val content = params.providerParams?.let {
            // A decode failure is logged and treated like absent params, so both cases end in
            // PAYMENT_PARAMS_ERROR.
            try {
                val json = TapJson.json
                json.decodeFromJsonElement(
                    json.serializersModule.serializer<ProviderParamsBean.AlipayPlus?>(), it
                )
            } catch (e: Exception) {
                TapLogger.loge("TapJson", throwable = e)
                null
            }
        }

        // The checks run in order: missing content, provider error, missing url, missing Activity.
        // Each records the provider_error end type on the tech track before failing, so only the
        // first failing check is reported.
        if (content == null) {
            techTrack?.setPaymentDurationEndType(PROVIDER_ERROR_END_TYPE, "ALIPAY CONTENT is null")
            return Result.failure(
                PaymentException(
                    ErrorCode.PAYMENT_PARAMS_ERROR, "ALIPAY CONTENT is null"
                )
            )
        }

        // The raw error string goes to the tech track, while the user-facing message is the text
        // produced by AlipayErrorConvert.explain.
        if (content.error != null) {
            techTrack?.setPaymentDurationEndType(PROVIDER_ERROR_END_TYPE, content.error ?: "")
            return Result.failure(
                PaymentException(
                    ErrorCode.PAYMENT_FAILED, AlipayErrorConvert.explain(
                        tapSDKManager?.context, content.error ?: "unknown"
                    )
                )
            )
        }
        if (content.url == null) {
            techTrack?.setPaymentDurationEndType(PROVIDER_ERROR_END_TYPE, "ALIPAY open_url is null")
            return Result.failure(
                PaymentException(
                    ErrorCode.PAYMENT_FAILED, "ALIPAY open_url is null"
                )
            )
        }

        if (context.get() == null) {
            techTrack?.setPaymentDurationEndType(PROVIDER_ERROR_END_TYPE, "ALIPAY context is null")
            return Result.failure(
                PaymentException(
                    ErrorCode.PAYMENT_FAILED, "ALIPAY context is null"
                )
            )
        }

        // startActivity runs on the main thread. needAuthCode is true only when the payment method
        // type is AUTO_DEBIT_ADD.
        withContext(Dispatchers.Main) {
            val intent = Intent(context.get(), AlipayPlusActivity::class.java)
            // If the Activity is collected after the earlier check, nothing is launched. The await
            // below then waits for a callback or for cancellation.
            context.get()?.let {
                intent.putExtra(ARG_URL_KEY, content.url)
                intent.putExtra(ARG_TRANSACTION_KEY, transaction.transactionId)
                intent.putExtra(ARG_METHOD_KEY, params.paymentMethod)
                intent.putExtra(
                    ARG_NEED_AUTH_CODE_KEY,
                    params.paymentMethodType == PaymentMethodBean.Type.AUTO_DEBIT_ADD
                )
                it.startActivity(intent)
            }
        }
        return withContext(Dispatchers.IO) {
            // wait for the result delivered by the result callback
            try {
                // A null result means success and returns the same transaction unchanged. A
                // non-null throwable is rethrown so the catch below can map it.
                asyncResult.await()?.let { throw it }
                Result.success(transaction)
            } catch (e: Throwable) {
                // A PaymentException is kept as is, and a cancellation becomes PAYMENT_CANCEL.
                // Anything else becomes PAYMENT_FAILED with its message, or an empty string.
                // Cancelling the calling coroutine also lands here and is returned as a failure
                // result instead of propagating.
                val throwable =
                    if (e is PaymentException) e else if (e is CancellationException) PaymentException(
                        ErrorCode.PAYMENT_CANCEL, "AlipayPlusPayment CancellationException"
                    )
                    else PaymentException(ErrorCode.PAYMENT_FAILED, e.message ?: "")
                Result.failure(throwable)
            }
        }
    }

}
