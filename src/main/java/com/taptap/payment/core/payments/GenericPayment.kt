/*
 * Implements the "generic" payment provider, which checks the provider parameters sent with a
 * payment, opens GenericActivity with the payment URL and order details, and then suspends until a
 * result callback reports the outcome. The host must call register so that a weakly held Activity
 * exists, and must call preparePayment before each processPayment so that the shared asyncResult
 * deferred is fresh. checkParams builds the decoded Generic parameters or a PaymentException, and
 * processPayment turns both that outcome and the callback's outcome into a Result.
 */
package com.taptap.payment.core.payments

import android.app.Activity
import android.content.Intent
import com.taptap.payment.core.exception.GenericErrorConvert
import com.taptap.payment.core.initializer.TapPaymentCoreStarter
import com.taptap.payment.protocol.IPayment
import com.taptap.payment.protocol.bean.PaymentMethodBean
import com.taptap.payment.protocol.bean.ProcessPaymentParamsBean
import com.taptap.payment.protocol.bean.ProviderParamsBean
import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.bean.TradeCreationParams
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.payment.protocol.track.TapPaymentTechnologyTrack
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.kit.internal.utils.DeviceUtils
import com.taptap.sdk.servicemanager.annotation.Service
import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException
import java.util.TimeZone
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromJsonElement

@Service
internal class GenericPayment : IPayment {
    companion object {
        const val PROVIDER = "generic"
        /**
         * Evaluated once, when the companion object is initialised, so it keeps the package name
         * reported at that moment; getTradeCreationParams sends it as returnUrl.
         */
        val RESULT_URL = "com.taptap.payment://${TapPaymentCoreStarter.getPackageName()}/generic/result"
        const val TAG = "GenericPayment"
        const val ARG_TRANSACTION_KEY = "order"
        const val ARG_METHOD_KEY = "method"
        const val ARG_URL_KEY = "url"
        const val ARG_ERROR_KEY = "error"
        const val ARG_GENERIC_AUTH_KEY_STRING = "genericAuthKey"
        const val ARG_NEED_AUTH_CODE_KEY = "needAuthCode"
    }

    override val provider: String = PROVIDER

    /**
     * Held weakly so a registered Activity can still be collected, which means every get() here
     * may return null and must be handled.
     */
    private var context = WeakReference<Activity>(null)
    override fun register(activity: Activity) {
        context = WeakReference(activity)
    }

    /**
     * Checks run in a fixed order, and each failure first ends the PaymentDuration track as
     * provider_error: absent or undecodable params give PAYMENT_PARAMS_ERROR, then a provider
     * error, a missing url or a missing Activity give PAYMENT_FAILED.
     */
    private fun checkParams(bean: ProcessPaymentParamsBean): Result<ProviderParamsBean.Generic> {
        val providerParams = bean.providerParams
        val checkResult = if (providerParams != null) {
            try {
                // A decoding failure is logged and then handled exactly like absent params.
                TapJson.json.decodeFromJsonElement<ProviderParamsBean.Generic>(providerParams)
            } catch (e: Exception) {
                TapLogger.loge("TapJson", null, e)
                null
            }
        } else {
            null
        }
        if (checkResult == null) {
            TapPaymentTechnologyTrack.PaymentDuration.endType(
                "provider_error",
                "ALIPAY CONTENT is null"
            )
            return Result.failure(
                PaymentException(
                    ErrorCode.PAYMENT_PARAMS_ERROR,
                    "Generic CONTENT is null, method: ${bean.paymentMethod}"
                )
            )
        }
        // A provider error takes precedence over the url, so params that carry both an error and a
        // url still fail, with a message explained through GenericErrorConvert.
        checkResult.error?.let {
            TapPaymentTechnologyTrack.PaymentDuration.endType(
                "provider_error", it
            )
            return Result.failure(
                PaymentException(
                    ErrorCode.PAYMENT_FAILED,
                    GenericErrorConvert.explain(context.get(), it),
                )
            )
        } ?: run {
            checkResult.url ?: run {
                TapPaymentTechnologyTrack.PaymentDuration.endType(
                    "provider_error",
                    "Generic open_url is null"
                )
                return Result.failure(
                    PaymentException(
                        ErrorCode.PAYMENT_FAILED,
                        "Generic open_url is null"
                    )
                )
            }
        }

        context.get() ?: run {
            TapPaymentTechnologyTrack.PaymentDuration.endType(
                "provider_error",
                "Generic context is null"
            )
            return Result.failure(
                PaymentException(
                    ErrorCode.PAYMENT_FAILED,
                    "Generic context is null"
                )
            )
        }

        return Result.success(checkResult)
    }

    // Completed through the generic result callback; a null value means success.
    private var asyncResult = CompletableDeferred<Throwable?>()

    /**
     * The callback reads the asyncResult field each time it runs, so after preparePayment swaps in
     * a new deferred it completes the new one; completing a deferred that is already completed has
     * no effect.
     */
    init {
        setGenericResultCallback(
            object : GenericResultInternalCallback {
                override fun onResult(e: Throwable?) {
                    asyncResult.complete(e)
                }
            }
        )
    }

    /**
     * Produces a JSON object of string values; screenHeight and screenWidth, taken from indexes 0
     * and 1 of getDeviceSize, are added only while an Activity is registered.
     */
    private fun deviceData(): String {
        val map = HashMap<String, String>()
        map["osType"] = "ANDROID"
        map["deviceTokenId"] = TapPaymentCoreStarter.getDeviceID()
        map["timeZone"] = TimeZone.getDefault().id
        map["deviceBrand"] = DeviceUtils.getDeviceBrand()
        map["deviceModel"] = DeviceUtils.getDeviceModel()

        context.get()?.let {
            map["screenHeight"] =
                DeviceUtils.getDeviceSize(it)[0].toString()

            map["screenWidth"] =
                DeviceUtils.getDeviceSize(it)[1].toString()
        }

        return Json.encodeToString(map)
    }

    override suspend fun getTradeCreationParams(): TradeCreationParams {
        return TradeCreationParams(
            deviceData = deviceData(),
            returnUrl = RESULT_URL
        )
    }

    override fun preparePayment() {
        super.preparePayment()
        // Cancelling the old deferred makes any coroutine still awaiting it resume with
        // CancellationException, which processPayment reports as PAYMENT_CANCEL.
        asyncResult.cancel()
        asyncResult = CompletableDeferred()
    }

    override suspend fun processPayment(
        transaction: TapTapTransaction,
        bean: ProcessPaymentParamsBean
    ): Result<TapTapTransaction> {
        val checkResult = checkParams(bean)
        if (checkResult.isFailure) {
            return Result.failure(
                checkResult.exceptionOrNull() ?: PaymentException(
                    ErrorCode.UNKNOWN,
                    "Generic checkResult failed"
                )
            )
        }
        // Safe to unwrap because the failure case returned just above.
        val content = checkResult.getOrNull()!!
        // The Activity is started on the main thread; if the Activity has gone, nothing is
        // launched, yet the method still goes on to await asyncResult.
        withContext(Dispatchers.Main) {
            val intent = Intent(context.get(), GenericActivity::class.java)
            val activity = context.get()
            if (activity == null) {
                return@withContext
            }
            intent.putExtra(ARG_URL_KEY, content.url)
            intent.putExtra(ARG_TRANSACTION_KEY, transaction.transactionId)
            intent.putExtra(ARG_METHOD_KEY, bean.paymentMethod)
            // True only when the method type is AUTO_DEBIT_ADD.
            intent.putExtra(ARG_NEED_AUTH_CODE_KEY, bean.paymentMethodType == PaymentMethodBean.Type.AUTO_DEBIT_ADD)
            // Falls back to "authCode" when the params name no field.
            intent.putExtra(ARG_GENERIC_AUTH_KEY_STRING, content.authCodeField ?: "authCode")
            activity.startActivity(intent)
        }

        // Suspends until the callback or a cancellation completes asyncResult; a non-null
        // throwable is rethrown and then mapped, so a PaymentException is kept, a
        // CancellationException becomes PAYMENT_CANCEL, and anything else becomes PAYMENT_FAILED
        // with its message or an empty string.
        return withContext(Dispatchers.IO) {
            try {
                val res = asyncResult.await()
                if (res != null) {
                    throw res
                } else {
                    Result.success(transaction)
                }
            } catch (e: Throwable) {
                Result.failure(
                    if (e is PaymentException)
                        e
                    else if (e is CancellationException)
                        PaymentException(
                            ErrorCode.PAYMENT_CANCEL,
                            "GenericPayment CancellationException"
                        )
                    else
                        PaymentException(ErrorCode.PAYMENT_FAILED, e.message ?: "")
                )
            }
        }
    }
}
