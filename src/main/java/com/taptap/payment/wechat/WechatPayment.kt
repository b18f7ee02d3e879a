/*
 * Provides WeChat app payment as an IPayment provider, keyed by the "wechat_pay" provider name. A
 * host first registers an activity and calls preparePayment, then fetches trade-creation
 * parameters made of device JSON and a result URL. processPayment decodes and checks the WeChat
 * order fields and starts WechatPayActivity with them on the main thread. It then suspends on a
 * deferred that the WeChat result callback completes, and turns the outcome into a Result.
 * checkPaymentMethodAvailability gates the method on sandbox mode and on whether WeChat is
 * installed.
 */
package com.taptap.payment.wechat

import android.app.Activity
import android.content.Intent
import com.taptap.payment.protocol.IPayment
import com.taptap.payment.protocol.ITapSDKManager
import com.taptap.payment.protocol.bean.PaymentMethodAvailability
import com.taptap.payment.protocol.bean.ProcessPaymentParamsBean
import com.taptap.payment.protocol.bean.ProviderParamsBean
import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.bean.TradeCreationParams
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.payment.protocol.track.ITapPayTechTrack
import com.taptap.payment.protocol.utils.TapDeviceUtils
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.kit.internal.utils.DeviceUtils
import com.taptap.sdk.servicemanager.ServiceManager
import com.taptap.sdk.servicemanager.annotation.Service
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.lang.ref.WeakReference
import java.util.TimeZone
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromJsonElement

@Service
class WechatPayment : IPayment {
    companion object {
        const val TAG = "WechatPayment"
        const val ARG_TRANSACTION_KEY = "transaction"
        const val ARG_METHOD_KEY = "method"
        const val ARG_ERROR_KEY = "error"
        const val PROVIDER = "wechat_pay"
        const val WECHAT_PAY_APP = "wechat_pay_app"

        // intent extra keys for the WeChat pay screen
        const val WECHAT_APP_ID = "wechat_app_id"
        const val WECHAT_PARTNER_ID = "wechat_partner_id"
        const val WECHAT_PREPAY_ID = "wechat_prepay_id"
        const val WECHAT_NONCE_STR = "wechat_nonce_str"
        const val WECHAT_TIMESTAMP = "wechat_timestamp"
        const val WECHAT_PACKAGE = "wechat_package"
        const val WECHAT_SIGN = "wechat_sign"

        const val PROVIDER_ERROR_END_TYPE = "provider_error"


        /**
         * Resolved once on first use and shared by every instance through the companion object.
         */
        private val tapSDKManager: ITapSDKManager? by lazy {
            ServiceManager.getService(ITapSDKManager::class.java) as ITapSDKManager
        }

        fun createResultUrl(): String {
            return "com.taptap.payment://${tapSDKManager?.packageName}/wechat_pay/result"
        }
    }


    // activity used to launch the WeChat pay screen
    private var context: WeakReference<Activity?> = WeakReference(null)
    /**
     * Holds the payment outcome: null means success, a Throwable means failure. The WeChat
     * callback completes it and processAppPayment awaits it, so one deferred serves exactly one
     * payment attempt.
     */
    internal var asyncResult = CompletableDeferred<Throwable?>()

    private val techTrack: ITapPayTechTrack? by lazy {
        ServiceManager.getService(ITapPayTechTrack::class.java)
    }


    /**
     * The callback reads the asyncResult property each time it fires, so after preparePayment
     * swaps in a new deferred, results reach the new one. A second completion of the same deferred
     * is ignored by CompletableDeferred.
     */
    init {
        setWechatResultCallback(object : WechatResultInternalCallback {
            override fun onResult(e: Throwable?) {
                asyncResult.complete(e)
            }
        })
    }


    override val provider: String
        get() = PROVIDER

    override suspend fun getTradeCreationParams(): TradeCreationParams {
        return TradeCreationParams(deviceData(), createResultUrl())
    }

    /**
     * A CompletableDeferred completes only once, so each payment needs a fresh one. Cancelling the
     * old one makes any coroutine still awaiting it throw CancellationException, which
     * processAppPayment reports as PAYMENT_CANCEL.
     */
    override fun preparePayment() {
        super.preparePayment()
        asyncResult.cancel()
        asyncResult = CompletableDeferred()
    }

    override suspend fun processPayment(
        transaction: TapTapTransaction,
        bean: ProcessPaymentParamsBean
    ): Result<TapTapTransaction> {
        // The method match is exact and case-sensitive here, while checkPaymentMethodAvailability
        // lowercases its input first.
        return when (bean.paymentMethod) {
            WECHAT_PAY_APP -> processAppPayment(transaction, bean)
            else -> Result.failure(PaymentException(ErrorCode.PAYMENT_PARAMS_ERROR, "unknown payment method"))
        }
    }

    /**
     * Held weakly so the provider does not keep a finished activity alive; both deviceData and
     * processAppPayment read it back through get().
     */
    override fun register(activity: Activity) {
        context = WeakReference(activity)
    }


    /**
     * Serialises a flat string map, for example
     * {"osType":"ANDROID","timeZone":"Asia/Shanghai",...}. A missing device ID becomes an empty
     * string.
     */
    private fun deviceData(): String {
        val deviceParams = HashMap<String, String>()
        deviceParams["osType"] = "ANDROID"
        deviceParams["deviceTokenId"] = tapSDKManager?.geDeviceID() ?: ""
        deviceParams["timeZone"] = TimeZone.getDefault().id
        deviceParams["deviceBrand"] = TapDeviceUtils.deviceBrand
        deviceParams["deviceModel"] = TapDeviceUtils.deviceModel
        // Screen size is only reported while the registered activity is still alive. Index 0 of
        // getDeviceSize is sent as height and index 1 as width.
        context.get()?.let { activity ->
            deviceParams["screenHeight"] = TapDeviceUtils.getDeviceSize(activity)[0].toString()
            deviceParams["screenWidth"] = TapDeviceUtils.getDeviceSize(activity)[1].toString()
        }
        return Json.encodeToString(deviceParams)
    }

    private fun isWechatInstalled(): Boolean {
        return WXAPIFactory.createWXAPI(TapTapKit.context, null).isWXAppInstalled
    }


    private suspend fun processAppPayment(
        transaction: TapTapTransaction,
        bean: ProcessPaymentParamsBean
    ): Result<TapTapTransaction> {
        // A decode failure is logged and then handled the same way as absent provider params,
        // ending in PAYMENT_PARAMS_ERROR.
        val providerParams = bean.providerParams
        val content = if (providerParams != null) {
            try {
                TapJson.json.decodeFromJsonElement<ProviderParamsBean.WechatApp>(providerParams)
            } catch (e: Exception) {
                TapLogger.loge("TapJson", throwable = e)
                null
            }
        } else {
            null
        }

        if (content == null) {
            techTrack?.setPaymentDurationEndType(PROVIDER_ERROR_END_TYPE,"WECHAT CONTENT is null")
            return Result.failure(PaymentException(ErrorCode.PAYMENT_PARAMS_ERROR, "WECHAT CONTENT is null"))
        }

        // A server-side error string or incomplete order fields end the attempt before WeChat is
        // launched; the error text, or the fallback message, goes both to tracking and into the
        // exception.
        if (content.error != null || !content.dataAvailable()) {
            techTrack?.setPaymentDurationEndType(PROVIDER_ERROR_END_TYPE, content.error ?: "WechatApp data not available")
            val error = content.error ?: "WechatApp data not available"
            return Result.failure(PaymentException(ErrorCode.PAYMENT_FAILED, error))
        }

        // Checked before switching threads, so a payment with no registered activity fails fast
        // instead of waiting on a deferred that nothing would complete.
        if (context.get() == null) {
            techTrack?.setPaymentDurationEndType(PROVIDER_ERROR_END_TYPE,"WECHAT context is null")
            return Result.failure(PaymentException(ErrorCode.PAYMENT_FAILED, "WECHAT context is null"))
        }

        // Activities must be started on the main thread. The extras carry the signed WeChat order
        // fields under the companion keys that the pay screen reads.
        withContext(Dispatchers.Main) {
            val intent = Intent(context.get(), WechatPayActivity::class.java)
            context.get()?.let {
                intent.putExtra(ARG_TRANSACTION_KEY, transaction.transactionId)
                intent.putExtra(ARG_METHOD_KEY, bean.paymentMethod)
                intent.putExtra(WECHAT_APP_ID, content.appId)
                intent.putExtra(WECHAT_PARTNER_ID, content.partnerId)
                intent.putExtra(WECHAT_PREPAY_ID, content.prepayId)
                intent.putExtra(WECHAT_NONCE_STR, content.nonceStr)
                intent.putExtra(WECHAT_TIMESTAMP, content.timestamp)
                intent.putExtra(WECHAT_PACKAGE, content.packageValue)
                intent.putExtra(WECHAT_SIGN, content.sign)
                it.startActivity(intent)
            }
        }

        // Suspends until the callback completes the deferred or preparePayment cancels it. A
        // PaymentException passes through unchanged, cancellation maps to PAYMENT_CANCEL, and
        // anything else maps to PAYMENT_FAILED with its message, or an empty one if it has none.
        return withContext(Dispatchers.IO) {
            return@withContext try {
                val error = asyncResult.await()
                if (error != null) {
                    throw error
                }

                Result.success(transaction)
            } catch (e: Throwable) {
                Result.failure(
                    when (e) {
                        is PaymentException -> e
                        is CancellationException -> PaymentException(ErrorCode.PAYMENT_CANCEL, "WechatPayment CancellationException")
                        else -> PaymentException(ErrorCode.PAYMENT_FAILED, e.message ?: "")
                    }
                )
            }
        }
    }

    /**
     * Lowercasing lets "WECHAT_PAY_APP" match. The sandbox check runs first, so a sandboxed run
     * reports SANDBOX_NOT_SUPPORTED even when WeChat is installed. Any other method name reports
     * UNSUPPORTED.
     */
    override fun checkPaymentMethodAvailability(method: String): PaymentMethodAvailability {
        return when (method.lowercase()) {
            WECHAT_PAY_APP -> if (DeviceUtils.isRunInSandbox()) {
                PaymentMethodAvailability.Unavailable(PaymentMethodAvailability.Reason.SANDBOX_NOT_SUPPORTED)
            } else if (!isWechatInstalled()) {
                PaymentMethodAvailability.Unavailable(PaymentMethodAvailability.Reason.APP_NOT_INSTALLED)
            } else {
                PaymentMethodAvailability.Available
            }

            else -> {
                PaymentMethodAvailability.Unavailable(PaymentMethodAvailability.Reason.UNSUPPORTED)
            }
        }
    }

}
