/*
 * Routes each payment request to a registered IPayment provider, chosen by looking up the
 * lowercased method name in a method-to-provider map. That map starts from built-in defaults, is
 * replaced by a cached JSON copy in init, and is replaced again whenever a remote config fetch
 * succeeds. A pay call with a TapTapPayInfoBean first creates a trade on the server, while the
 * query variant rebuilds such a bean from a queried transaction. Both then go through the private
 * pay, which runs the provider unless the trade is already paid, confirms with the server, and
 * reports through listener callbacks posted to the main scope. The provider registry, method map
 * and weak context are process-wide state shared by all of these calls.
 */
package com.taptap.payment.core.payments

import android.app.Activity
import android.content.Context
import com.taptap.payment.core.api.TapTapPaymentListener
import com.taptap.payment.core.api.bean.TapTapPayInfoBean
import com.taptap.payment.core.api.bean.TapTapQueryInfoRequestBean
import com.taptap.payment.core.initializer.TapPaymentCoreStarter
import com.taptap.payment.core.net.bean.CreateTradeRequestBean
import com.taptap.payment.core.net.bean.PaymentConfigBean
import com.taptap.payment.core.net.bean.PaymentConfigBean.ProviderInfo
import com.taptap.payment.core.net.impl.PaymentNetProxy
import com.taptap.payment.core.utils.SharedPreferencesHelper
import com.taptap.payment.core.utils.paymentScope
import com.taptap.payment.protocol.IPayment
import com.taptap.payment.protocol.bean.PaymentBusinessType
import com.taptap.payment.protocol.bean.PaymentMethodAvailability
import com.taptap.payment.protocol.bean.PaymentMethodBean
import com.taptap.payment.protocol.bean.ProcessPaymentParamsBean
import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.payment.protocol.track.TapPaymentTechnologyTrack
import com.taptap.payment.protocol.utils.report
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.exception.TapSdkNotInitializedException
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.servicemanager.ServiceManager
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonElement

/**
 * Being an object, all callers share one registry and one method map; init and refreshConfig
 * replace the map while pay calls may be reading it.
 */
object PaymentManager {
    const val TAG = "PaymentManager"
    /**
     * Held weakly so the manager does not keep the Context alive; if it has been cleared,
     * getPaymentConfig still updates the in-memory map but skips writing the cache.
     */
    private var context = WeakReference<Context>(null)
    /**
     * Gets one entry per registerPayment call in order, so a provider name registered twice
     * appears twice here while paymentProviders keeps only the last instance.
     */
    private val providerNameList = mutableListOf<String>()
    /**
     * Keyed by each provider's own provider name; registering a second IPayment with the same name
     * replaces the first.
     */
    private val paymentProviders = mutableMapOf<String, IPayment>()

    /**
     * Looked up only with lowercased method names and always replaced as a whole map, never merged
     * with the defaults or the cache.
     */
    private var methodToProviderMap: Map<String, ProviderInfo> = getDefaultMethodMap()

    /**
     * SharedPreferences key under which the last successfully fetched map is stored as JSON.
     */
    const val METHOD_TO_PROVIDER_KEY = "methodToProviderKey"

    /**
     * Runs on first access to the object, so GenericPayment is registered before any
     * ServiceManager services, and a service reporting the same provider name replaces it.
     */
    init {
        registerPayment(GenericPayment())
    }

    /**
     * 根据 payment method init context and exterior configs
     */
    fun init(context: Context) {
        // Registration happens on every init call, so calling init again re-adds the services and
        // appends their names to providerNameList again.
        ServiceManager.getServices(IPayment::class.java).forEach {
            registerPayment(it)
        }
        PaymentManager.context = WeakReference<Context>(context)
        // This is the JSON written by getPaymentConfig after an earlier successful fetch.
        val spConfig = SharedPreferencesHelper.getString(context, METHOD_TO_PROVIDER_KEY, null)
        var spMap: Map<String, ProviderInfo>? = null
        if (!spConfig.isNullOrEmpty()) {
            try {
                // A decode failure is only logged, leaving spMap null so the defaults below are
                // used instead.
                spMap = TapJson.json.decodeFromString<Map<String, PaymentConfigBean.ProviderInfo>>(spConfig)
            } catch (e: Exception) {
                TapLogger.loge("TapJson", throwable = e)
            }
        }
        // A cached map that decodes successfully is used as is, even if it is empty, in which case
        // every lookup misses until the remote fetch succeeds.
        methodToProviderMap = spMap ?: getDefaultMethodMap()
        // The remote fetch is launched asynchronously after the cached or default map is set, so
        // its newer map is not overwritten by them.
        getPaymentConfig()
    }

    /**
     * Builds a fresh map on each call. An entry with isGeneric set to true is sent to the
     * "generic" provider by findProvider, for example "upi" goes to "generic" rather than
     * "razer_gold".
     */
    private fun getDefaultMethodMap(): Map<String, ProviderInfo> {
        return hashMapOf(
            // alipay_plus支持的method
            "alipay_cn" to ProviderInfo("alipay_plus", false),
            "boost" to ProviderInfo("alipay_plus", false),
            "dana" to ProviderInfo("alipay_plus", false),
            "gcash" to ProviderInfo("alipay_plus", false),
            "grabpay_my" to ProviderInfo("alipay_plus", false),
            "grabpay_ph" to ProviderInfo("alipay_plus", false),
            "grabpay_sg" to ProviderInfo("alipay_plus", false),
            "maya" to ProviderInfo("alipay_plus", false),
            "ovo" to ProviderInfo("alipay_plus", false),
            "paynow" to ProviderInfo("alipay_plus", false),
            "qris" to ProviderInfo("alipay_plus", false),
            "tng" to ProviderInfo("alipay_plus", false),
            "rabbit_line_pay" to ProviderInfo("alipay_plus", false),
            "truemoney" to ProviderInfo("alipay_plus", false),
            // stripe_card
            "stripe" to ProviderInfo("stripe", false),
            "stripe_card" to ProviderInfo("stripe", false),
            // paypal
            "paypal" to ProviderInfo("braintree", false),
            // wechat
            "wechat_pay_app" to ProviderInfo("wechat_pay", false),
            // alipay cn App
            "alipay_cn_app" to ProviderInfo("alipay_cn", false),
            // alipay cn H5/Web
            "alipay_cn_wap" to ProviderInfo("alipay_cn", false),

            // generic pay
            "upi" to ProviderInfo("razer_gold", true), //Razer Gold 支持 upi
            "netbanking" to ProviderInfo("razer_gold", true), // Razer Gold 支持 netbanking
        )
    }

    /**
     * 用于注册对应的 IPayment 对象
     */
    fun registerPayment(payment: IPayment) {
        // A repeated provider name overwrites the map entry here but still adds a new entry to the
        // list on the next line.
        paymentProviders[payment.provider] = payment
        providerNameList.add(payment.provider)
    }

    /**
     * 获取远端 payment 配置，并缓存到 SharedPreferences
     */
    private fun getPaymentConfig() {
        // Runs on the IO dispatcher without waiting; if the request fails, neither the in-memory
        // map nor the cache changes.
        paymentScope.launch(Dispatchers.IO) {
            PaymentNetProxy.getPaymentConfig().onSuccess { config ->
                methodToProviderMap = config.methods

                // If encoding fails, spConfig stays null and that null is what is passed to the
                // cache write.
                if (context.get() != null) {
                    val sContext = context.get()!!
                    var spConfig: String? = null
                    try {
                        spConfig = TapJson.json.encodeToString(config.methods)
                    } catch (e: Exception) {
                        TapLogger.loge("TapJson", throwable = e)
                    }
                    SharedPreferencesHelper.putStringWithApplying(
                        sContext,
                        METHOD_TO_PROVIDER_KEY,
                        spConfig
                    )
                }
            }
        }
    }

    /**
     * 刷新远端 payment 配置与 provider 参数
     */
    fun refreshConfig() {
        // The two requests are launched independently, so nothing fixes which one finishes first.
        getPaymentConfig()
        getProviderParams()
    }

    /**
     * 获取各平台的参数
     */
    private fun getProviderParams() {
        paymentScope.launch(Dispatchers.IO) {
            // A null response counts as an empty list, and params for providers that are not
            // registered are dropped.
            PaymentNetProxy.getProviderParams().onSuccess { paramsBean ->
                val list = paramsBean?.list ?: emptyList()
                list.forEach { bean ->
                    paymentProviders[bean.provider]?.setParams(bean.params)
                }
            }
        }
    }

    /**
     * 检测特定支付方式的可用性
     * @param method 支付方式名称
     * @return PaymentMethodAvailability 检查结果
     */
    fun checkPaymentMethodAvailability(method: String): PaymentMethodAvailability {
        // Only the lookup key is lowercased; the provider receives method as given. An unmapped
        // method or unregistered provider reports UNSUPPORTED here, unlike findProvider, which
        // falls back to "generic". An entry flagged isGeneric asks "generic", as pay() uses it.
        val providerInfo = methodToProviderMap[method.lowercase()]
            ?: return PaymentMethodAvailability.Unavailable(
                PaymentMethodAvailability.Reason.UNSUPPORTED
            )
        val payment = paymentProviders[if (providerInfo.isGeneric) "generic" else providerInfo.provider] ?: return PaymentMethodAvailability.Unavailable(
            PaymentMethodAvailability.Reason.UNSUPPORTED
        )
        // The provider decides availability for the original, non-lowercased method string.
        return payment.checkPaymentMethodAvailability(method)
    }

    /**
     * Maps a method to a provider; a method with no entry, or an entry flagged isGeneric, uses
     * "generic". For example "PayPal" becomes "paypal" and then "braintree". When the chosen name
     * is not registered, this already sends onFailure to the listener and returns null, so callers
     * return Result.failure without notifying the listener a second time.
     */
    private fun findProvider(
        method: String,
        listener: TapTapPaymentListener
    ): IPayment? {
        // The map is never null, so the safe call here behaves the same as a plain get.
        val providerInfo = methodToProviderMap?.get(method.lowercase())
        val providerName =
            if (providerInfo == null || providerInfo.isGeneric) "generic" else providerInfo.provider
        val payment = paymentProviders[providerName]
        if (payment == null) {
            transactionFailed(
                listener,
                null,
                "Unsupported method: $method",
                PaymentException(
                    ErrorCode.NOT_SUPPORT_PAYMENT,
                    "Unsupported method: $method"
                )
            )
            return null
        }
        // This repeats the lookup above and returns the same instance as payment.
        return paymentProviders[providerName]
    }

    /**
     * Entry point for a new order: it resolves a provider, creates a trade with provider-specific
     * params, notifies onCreated, and then hands off to the private pay for processing and
     * confirmation.
     */
    suspend fun pay(
        bean: TapTapPayInfoBean,
        listener: TapTapPaymentListener
    ): Result<TapTapTransaction> {
        val payment = findProvider(bean.method, listener) ?: return Result.failure(
            PaymentException(
                ErrorCode.NOT_SUPPORT_PAYMENT,
                "Unsupported method: ${bean.method}"
            )
        )
        // Duration tracking is keyed by the lowercased method and the resolved provider before any
        // network call is made.
        TapPaymentTechnologyTrack.PaymentDuration.startWithPaymentMethod(
            bean.method.lowercase(),
            payment.provider,
            bean.referenceOrderId
        )
        try {
            TapPaymentTechnologyTrack.PaymentDuration.createOrderStartTime()
            // The provider contributes its own fields to the create-trade request.
            val paymentParams = payment.getTradeCreationParams()
            val req = CreateTradeRequestBean(bean, paymentParams)
            val tradeResult = PaymentNetProxy.createTrade(req)
            // A failed request or a response without a transaction ends the flow here, with the
            // error built by resolveMissingTransactionError from the result and a fallback
            // message.
            val transaction = tradeResult.getOrNull()?.transaction ?: run {
                val error = resolveMissingTransactionError(tradeResult, "Create Transaction Failed")
                transactionFailed(listener, null, "Create Transaction Failed", error)
                return Result.failure(error)
            }
            // Listener callbacks are posted to a new MainScope and not awaited, so onCreated can
            // run after processing has already begun.
            MainScope().launch {
                listener.onCreated(transaction)
            }
            TapPaymentTechnologyTrack.PaymentDuration.setTransactionId(transaction.transactionId)
            val params = tradeResult.getOrNull()?.providerParams
            // Uses the same tradeResult for the provider params, so both values come from a single
            // create-trade response.
            return pay(transaction, params, bean, listener)
        } catch (e: Throwable) {
            transactionFailed(
                listener,
                null,
                "Payment Failed",
                PaymentException(ErrorCode.PAYMENT_FAILED, "Payment Failed $e")
            )
            // The listener receives a wrapped PaymentException, while the caller's Result carries
            // the original throwable.
            return Result.failure(e)
        }
    }

    // 调起对应的 payment 进行 pay
    private suspend fun pay(
        transaction: TapTapTransaction,
        params: JsonElement?,
        bean: TapTapPayInfoBean,
        listener: TapTapPaymentListener
    ): Result<TapTapTransaction> {
        // Returns before registering the activity or calling the provider, and in this case the
        // listener is not notified.
        if (!TapPaymentCoreStarter.hasInit()) {
            val e = TapSdkNotInitializedException("TapPaymentCoreStarter not init")
            report(e)
            TapLogger.loge(tag = TAG, msg = "TapPaymentCoreStarter not init", throwable = e)
            return Result.failure(
                PaymentException(
                    ErrorCode.PAYMENT_FAILED,
                    "TapPaymentCoreStarter not init"
                )
            )
        }
        // Every registered provider receives the activity, not only the provider chosen below.
        registerActivity(bean.activity)
        // The provider is resolved again from bean.method against the current map, which a remote
        // refresh may have replaced since the trade was created.
        val payment = findProvider(bean.method, listener) ?: return Result.failure(
            PaymentException(
                ErrorCode.NOT_SUPPORT_PAYMENT,
                "Unsupported method: ${bean.method}"
            )
        )
        // Called before the status check, so it runs even when processing is skipped for an
        // already paid trade.
        payment.preparePayment()
        try {
            // 已支付成功的交易直接进入确认流程
            if (transaction.status != TapTapTransaction.TransactionState.SUCCESS) {
                MainScope().launch {
                    listener.onProcess(transaction)
                }
                val processPaymentParamsBean = ProcessPaymentParamsBean(
                    bean.method,
                    bean.methodType,
                    bean.methodParams,
                    params
                )

                // The return inside onFailure leaves pay itself, so confirmation is skipped. The
                // listener gets e unchanged if it is a PaymentException and a wrapped one
                // otherwise.
                payment.processPayment(transaction, processPaymentParamsBean).onFailure { e ->
                    transactionFailed(
                        listener,
                        transaction,
                        "Process Payment Failed",
                        if (e is PaymentException) e else PaymentException(
                            ErrorCode.PAYMENT_FAILED,
                            "Process Payment Failed $e"
                        )
                    )
                    return Result.failure(e)
                }
            }

            TapPaymentTechnologyTrack.PaymentDuration.confirmPurchaseRequestTime()
            var confirmed: TapTapTransaction? = null
            // Confirmation runs whether processing was skipped or succeeded; a failed request
            // returns from pay inside onFailure, so onSuccess only runs on success.
            PaymentNetProxy.confirmPaid(null, transaction.transactionId, bean.referenceOrderId)
                .onFailure { e ->
                    transactionFailed(
                        listener,
                        transaction,
                        "Confirm Transaction Failed",
                        PaymentException(ErrorCode.PAYMENT_FAILED, "Confirm Transaction Failed $e")
                    )
                    return Result.failure(e)
                }
                .onSuccess {
                    confirmed = it
                }

            // A null confirmed value is treated as UNKNOWN and falls to the else branch. For
            // example, a PROCESSING status takes the second branch and reports "Trade is not
            // paid".
            when (confirmed?.status ?: TapTapTransaction.TransactionState.UNKNOWN) {
                TapTapTransaction.TransactionState.SUCCESS -> {
                    TapPaymentTechnologyTrack.PaymentDuration.succeed()
                    MainScope().launch {
                        // confirmed cannot be null here, because only a non-null transaction can
                        // have the SUCCESS status.
                        listener.onSuccess(confirmed!!)
                    }
                    return Result.success(confirmed!!)
                }

                TapTapTransaction.TransactionState.PROCESSING -> {
                    val code = ErrorCode.PAYMENT_FAILED
                    transactionFailed(
                        listener,
                        confirmed,
                        "Trade is not paid",
                        PaymentException(code, "Trade is not paid")
                    )
                    return Result.failure(PaymentException(code, "Trade is not paid"))
                }

                else -> {
                    val code = ErrorCode.PAYMENT_FAILED
                    transactionFailed(
                        listener,
                        confirmed,
                        "Confirm Transaction status error",
                        PaymentException(code, "Confirm Transaction status error, status:${confirmed?.status?.code}")
                    )
                    return Result.failure(
                        PaymentException(code, "Confirm Transaction status error, status:${confirmed?.status?.code}")
                    )
                }
            }
        } catch (e: Throwable) {
            transactionFailed(
                listener,
                null,
                "Payment Failed",
                PaymentException(ErrorCode.PAYMENT_FAILED, "Payment Failed $e")
            )
            return Result.failure(e)
        }
    }

    /**
     * Entry point for an existing trade: it queries the server for the transaction and rebuilds a
     * TapTapPayInfoBean from the response, then runs the same process-and-confirm flow.
     */
    suspend fun pay(
        activity: Activity,
        bean: TapTapQueryInfoRequestBean,
        listener: TapTapPaymentListener,
    ): Result<TapTapTransaction> {
        // A null method becomes "", which has no map entry, so findProvider picks "generic".
        val payment = findProvider(bean.method ?: "", listener)
        if (payment == null) {
            return Result.failure(
                PaymentException(
                    ErrorCode.NOT_SUPPORT_PAYMENT,
                    "Unsupported method: ${bean.method}"
                )
            )
        }
        val paymentParams = payment.getTradeCreationParams()
        // Writes the provider params into the caller's bean before sending the query.
        bean.tradePaymentParams = paymentParams
        val queryResult = PaymentNetProxy.queryPayInfo(bean)

        val transaction = queryResult.getOrNull()?.transaction ?: run {
            val error = resolveMissingTransactionError(queryResult, "Query Transaction Failed")
            transactionFailed(listener, null, "Query Transaction Failed", error)
            return Result.failure(error)
        }
        val method = transaction.method
        // The rebuilt bean needs both values, so the flow fails here instead of passing nulls on.
        if (method == null || transaction.price == null) {
            val e = PaymentException(ErrorCode.PAYMENT_FAILED, "Transaction method or price is null")
            transactionFailed(
                listener,
                null,
                "Transaction method or price is null",
                e
            )
            return Result.failure(e)
        }

        val params = queryResult.getOrNull()?.providerParams
        // Fields come from the queried transaction, with fallbacks DEFAULT for the business type
        // and CHECKOUT_PAYMENT for the method type. The private pay resolves the provider again
        // from transaction's method, which may differ from bean.method.
        val payInfoBean = TapTapPayInfoBean(
            activity,
            null,
            transaction.referenceOrderId,
            transaction.businessType ?: PaymentBusinessType.DEFAULT,
            method.method,
            method.type ?: PaymentMethodBean.Type.CHECKOUT_PAYMENT,
            null,
            bean.methodParams,
            transaction.price!!,
            transaction.description,
            transaction.extra
        )
        return pay(transaction, params, payInfoBean, listener)
    }

    /**
     * Shared failure path: it logs, records the error in duration tracking, and posts onFailure to
     * the main scope without waiting for it.
     */
    private fun transactionFailed(
        listener: TapTapPaymentListener,
        transaction: TapTapTransaction?,
        msg: String,
        e: PaymentException
    ) {
        TapLogger.loge(tag = TAG, msg = "$msg transaction = ${transaction?.transactionId}", throwable = e)
        TapPaymentTechnologyTrack.PaymentDuration.error(
            "$msg transactionId ${transaction?.transactionId}",
            e
        )
        MainScope().launch {
            listener.onFailure(transaction, e)
        }
    }

    /**
     * 提供给 payment 用于获取 activity 实例
     */
    private fun registerActivity(activity: Activity) {
        // Every registered provider gets the same activity instance.
        paymentProviders.values.forEach {
            it.register(activity)
        }
    }
}
