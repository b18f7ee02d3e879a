/*
 * Implements the in-app purchase operations: product lookup, querying unfinished purchases,
 * launching a purchase and finishing a purchase, each reporting its outcome to a caller-supplied
 * listener. Each public entry point makes a new session id, records start, success, failure or
 * cancel events with TapIAPTracker under that id, and runs its network call from IAPNet on the IO
 * dispatcher inside a MainScope coroutine. Results come back as a Result and are turned into
 * listener callbacks. A purchase runs through launchBillingFlow, then requestLogin, then
 * processIAP, which opens checkout, and handelResult, which maps the checkout outcome to the final
 * order.
 */
package com.taptap.payment.iap.impl

import android.app.Activity
import android.content.Context

import com.taptap.payment.checkout.api.TapCheckResultCallback
import com.taptap.payment.checkout.api.TapTapCheckOut
import com.taptap.payment.checkout.api.bean.TapTapCheckOutParams
import com.taptap.payment.checkout.net.bean.CreateOrderRequestBean
import com.taptap.payment.checkout.track.CheckOutBusinessTrack
import com.taptap.payment.iap.api.BillingFlowParams
import com.taptap.payment.iap.api.FinishPurchaseParams
import com.taptap.payment.iap.api.FinishPurchaseResponseListener
import com.taptap.payment.iap.api.ITapIAP
import com.taptap.payment.iap.api.ProductDetailsResponseListener
import com.taptap.payment.iap.api.PurchaseUpdatedListener
import com.taptap.payment.iap.api.PurchasesResponseListener
import com.taptap.payment.iap.api.QueryProductDetailsParams
import com.taptap.payment.iap.entity.toApiBean
import com.taptap.payment.iap.net.IAPNet
import com.taptap.payment.iap.tracker.TapIAPTracker
import com.taptap.payment.protocol.bean.PaymentBusinessType
import com.taptap.payment.protocol.bean.TapPaymentResponseCode
import com.taptap.payment.protocol.bean.TapPaymentResult
import com.taptap.payment.protocol.bean.TapTapGoodsDetail
import com.taptap.payment.protocol.bean.TapTapPriceBean
import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.payment.protocol.utils.report
import com.taptap.payment.protocol.utils.TapPaymentLoginUtils
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.extensions.generateSessionId

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Holds one currentSessionId shared by every call, so a new call replaces the id that callbacks
 * still in flight from an earlier call use when they record tracking events.
 */
internal class TapTapIAPImpl : ITapIAP {
    var allowHardware: Boolean = true
    /**
     * Set at the start of every public method; later tracking calls read this field rather than a
     * captured copy.
     */
    private var currentSessionId: String = ""

    /**
     * Validation failures reach the listener before this method returns. Network outcomes reach
     * the listener later on the main thread, with null lists on every error path.
     */
    override fun queryProductDetailsAsync(
        params: QueryProductDetailsParams?,
        clientId: String?,
        listener: ProductDetailsResponseListener?
    ) {
        currentSessionId = generateSessionId()
        // Null product ids are dropped, so a list of three products where one has no id yields two
        // ids and product_count "2"; if every id is null the array is empty and the method fails
        // early.
        val ids = params?.productList?.mapNotNull { it.productId }?.toTypedArray()
        TapIAPTracker.trackStart(
            "queryProductDetailsAsync",
            currentSessionId,
            mapOf("product_count" to (ids?.size?.toString() ?: "0"))
        )
        if (ids.isNullOrEmpty()) {
            TapIAPTracker.trackFail(
                "queryProductDetailsAsync",
                currentSessionId,
                message = "ids is null or empty"
            )
            listener?.onProductDetailsResponse(TapPaymentResult(TapPaymentResponseCode.ERROR, "ids is null or empty"), null, null)
            return
        }
        // runCatching only covers exceptions thrown while starting the coroutine; failures of the
        // query itself come back through the Result handled inside.
        runCatching {
            MainScope().launch {
                withContext(Dispatchers.IO) {
                    IAPNet.Products.query(ids, clientId)
                }
                    .onSuccess {
                        // The single app icon URL from the response is passed to every product's
                        // conversion, and a null list becomes an empty product list.
                        val products = it?.list?.map { p -> p.toApiBean(it.appInfo?.icon?.url) } ?: listOf()
                        TapIAPTracker.trackSuccess(
                            "queryProductDetailsAsync",
                            currentSessionId,
                            mapOf("result_count" to products.size.toString())
                        )
                        // Unavailable ids default to an empty list, so a successful response never
                        // passes null for either list.
                        listener?.onProductDetailsResponse(
                            TapPaymentResult(TapPaymentResponseCode.OK), products, it?.unavailableProductIds ?: listOf()
                        )
                    }
                    .onFailure {
                        report(it)
                        TapIAPTracker.trackFail(
                            "queryProductDetailsAsync",
                            currentSessionId,
                            message = "onFailure: ${it.message}"
                        )
                        // PaymentException carries its own response code through to(); any other
                        // throwable becomes a generic ERROR carrying its message.
                        if (it is PaymentException) {
                            listener?.onProductDetailsResponse(it.to(), null, null)
                        } else {
                            listener?.onProductDetailsResponse(
                                TapPaymentResult(TapPaymentResponseCode.ERROR, it.message),
                                null,
                                null
                            )
                        }
                    }
            }
        }.onFailure {
            report(it)
            TapIAPTracker.trackFail(
                "queryProductDetailsAsync",
                currentSessionId,
                message = "onFailure: ${it.message}"
            )
            listener?.onProductDetailsResponse(
                TapPaymentResult(TapPaymentResponseCode.ERROR, it.message), null, null
            )
        }
    }

    /**
     * Needs both a logged-in open id and a client id; the query is keyed by the pair.
     */
    override fun queryUnfinishedPurchaseAsync(clientId: String?, listener: PurchasesResponseListener?) {
        this.currentSessionId = generateSessionId()
        val openId = TapPaymentLoginUtils.getOpenId()
        TapIAPTracker.trackStart("queryUnfinishedPurchaseAsync", currentSessionId)
        // A missing open id or client id is not treated as an error: the listener gets OK with an
        // explanatory debug message and an empty list, and no request is made.
        if (openId.isEmpty() || clientId.isNullOrEmpty()) {
            TapIAPTracker.trackFail(
                "queryUnfinishedPurchaseAsync",
                currentSessionId,
                message = "openId($openId) is null or empty, or clientId($clientId) is null or empty"
            )
            listener?.onQueryPurchasesResponse(
                TapPaymentResult(
                    TapPaymentResponseCode.OK,
                    "openId($openId) is null or empty, or clientId($clientId) is null or empty"
                ), arrayListOf()
            )
            return
        }
        // The try/catch catches throwables raised inside the coroutine, such as from withContext,
        // while Result failures go through onFailure. Either way the listener gets null for the
        // list.
        MainScope().launch {
            try {
                withContext(Dispatchers.IO) {
                    IAPNet.Orders.queryUnfinished(clientId, openId)
                }
                    .onSuccess {
                        // A missing purchase list becomes an empty list for the listener and
                        // counts as "0" in tracking.
                        val purchaseList = it?.unfinishedPurchaseList?.map { p -> p.toApiBean() }
                        TapIAPTracker.trackSuccess(
                            "queryUnfinishedPurchaseAsync",
                            currentSessionId,
                            mapOf("result_count" to (purchaseList?.size?.toString() ?: "0"))
                        )
                        listener?.onQueryPurchasesResponse(TapPaymentResult(TapPaymentResponseCode.OK), purchaseList ?: arrayListOf())
                    }
                    .onFailure {
                        report(it)
                        TapIAPTracker.trackFail(
                            "queryUnfinishedPurchaseAsync",
                            currentSessionId,
                            message = "onFailure: ${it.message}"
                        )
                        if (it is PaymentException) {
                            listener?.onQueryPurchasesResponse(it.to(), null)
                        } else {
                            listener?.onQueryPurchasesResponse(
                                TapPaymentResult(TapPaymentResponseCode.ERROR, it.message), null
                            )
                        }
                    }
            } catch (error: Throwable) {
                report(error)
                TapIAPTracker.trackFail(
                    "queryUnfinishedPurchaseAsync",
                    currentSessionId,
                    message = "catch exception: ${error.message}"
                )
                listener?.onQueryPurchasesResponse(
                    TapPaymentResult(TapPaymentResponseCode.ERROR, error.message), null
                )
            }
        }

    }

    override fun launchBillingFlow(
        activity: Activity?,
        params: BillingFlowParams?,
        listener: PurchaseUpdatedListener?
    ): TapPaymentResult {
        currentSessionId = generateSessionId()
        // The same session id is handed to the checkout tracker so login and checkout events line
        // up with this purchase attempt.
        CheckOutBusinessTrack.setSessionId(currentSessionId)
        val productId = params?.productDetailsParams?.productDetails?.productId ?: ""
        TapIAPTracker.trackStart(
            "launchBillingFlow",
            currentSessionId,
            mapOf("product_id" to productId)
        )
        // Preconditions are checked in order. A null activity returns DEVELOPER_ERROR at once and
        // the listener is never called.
        activity ?: run {
            TapIAPTracker.trackFail(
                "launchBillingFlow",
                currentSessionId,
                message = "activity is null"
            )
            return TapPaymentResult(TapPaymentResponseCode.DEVELOPER_ERROR, "activity is null")
        }
        // processIAP relies on this check, because it dereferences productDetailsParams and
        // productDetails with !!.
        params?.productDetailsParams?.productDetails ?: run {
            TapIAPTracker.trackFail(
                "launchBillingFlow",
                currentSessionId,
                message = "params.productDetailsParams.productDetails is null"
            )
            return TapPaymentResult(TapPaymentResponseCode.DEVELOPER_ERROR, "unknow error")
        }
        // Login and checkout continue asynchronously, and their outcome arrives only through the
        // listener.
        requestLogin(params, activity, listener)
        // OK here only means the flow was started. A later login, order or checkout failure is
        // reported to the listener, not in this return value.
        return TapPaymentResult(TapPaymentResponseCode.OK)
    }

    override fun finishPurchaseAsync(
        params: FinishPurchaseParams?,
        listener: FinishPurchaseResponseListener?
    ) {
        this.currentSessionId = generateSessionId()
        val orderId: String? = params?.id
        val purchaseToken: String? = params?.purchaseToken
        TapIAPTracker.trackStart(
            "finishPurchaseAsync",
            currentSessionId,
            mapOf("order_id" to (orderId ?: ""))
        )
        // Both the order id and the purchase token must be non-empty; if either is missing the
        // listener gets ERROR with a null purchase and no request is sent.
        if (orderId.isNullOrEmpty() || purchaseToken.isNullOrEmpty()) {
            TapIAPTracker.trackFail(
                "finishPurchaseAsync",
                currentSessionId,
                message = "id orderToken purchaseToken, someone is null or empty"
            )
            listener?.onFinishPurchaseResponse(TapPaymentResult(TapPaymentResponseCode.ERROR, "id orderToken purchaseToken, someone is null or empty"), null)
            return
        }
        MainScope().launch {
            try {
                withContext(Dispatchers.IO) {
                    IAPNet.Orders.finish(orderId, purchaseToken)
                }
                    .onSuccess {
                        // Converts the finish response into the purchase object given to the
                        // listener, which gets OK with that object only on this path.
                        val finishedIAP = it.toApiBean()
                        TapIAPTracker.trackSuccess(
                            "finishPurchaseAsync",
                            currentSessionId,
                            mapOf("order_id" to orderId)
                        )
                        listener?.onFinishPurchaseResponse(
                            TapPaymentResult(TapPaymentResponseCode.OK), finishedIAP
                        )
                    }
                    .onFailure {
                        report(it)
                        TapIAPTracker.trackFail(
                            "finishPurchaseAsync",
                            currentSessionId,
                            message = "onFailure: ${it.message}"
                        )
                        if (it is PaymentException) {
                            listener?.onFinishPurchaseResponse(it.to(), null)
                        } else {
                            listener?.onFinishPurchaseResponse(
                                TapPaymentResult(TapPaymentResponseCode.ERROR, it.message), null
                            )
                        }
                    }
            } catch (error: Throwable) {
                report(error)
                TapIAPTracker.trackFail(
                    "finishPurchaseAsync",
                    currentSessionId,
                    message = "catch exception: ${error.message}"
                )
                listener?.onFinishPurchaseResponse(
                    TapPaymentResult(
                        TapPaymentResponseCode.ERROR, error.message
                    ), null
                )
            }
        }
    }

    /**
     * Receives the checkout outcome. orderId is the id of the order created in processIAP, not the
     * transaction passed to the checkout callback.
     */
    private fun handelResult(
        result: TapPaymentResult, orderId: String?, listener: PurchaseUpdatedListener?
    ) {
        // On OK the order is fetched again from the server, and the listener gets the fetched
        // order rather than the checkout result. If the fetch fails, the listener gets ERROR with
        // a null purchase.
        if (result.responseCode == TapPaymentResponseCode.OK) {
            MainScope().launch {
                withContext(Dispatchers.IO) {
                    // A null order id is sent as an empty string instead of skipping the request.
                    IAPNet.Orders.get(orderId ?: "")
                }
                    .onSuccess {
                        TapIAPTracker.trackSuccess(
                            "launchBillingFlow",
                            currentSessionId,
                            mapOf("order_id" to (orderId ?: ""))
                        )
                        listener?.onPurchaseUpdated(
                            TapPaymentResult(TapPaymentResponseCode.OK),
                            it.toApiBean()
                        )
                    }
                    .onFailure {
                        TapIAPTracker.trackFail(
                            "launchBillingFlow",
                            currentSessionId,
                            message = "handelResult onFailure: ${it.message}"
                        )
                        listener?.onPurchaseUpdated(
                            TapPaymentResult(TapPaymentResponseCode.ERROR, it.message),
                            null
                        )
                    }
            }
        } else {
            // Of the non-OK results, only a user cancel is tracked as a cancel and triggers an
            // order close; every other code is tracked as a failure.
            if (result.responseCode == TapPaymentResponseCode.USER_CANCELED) {
                TapIAPTracker.trackCancel("launchBillingFlow", currentSessionId)
                // The close runs on its own IO scope and is not awaited, and its result is never
                // checked, so the listener is notified without waiting for it.
                CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
                    IAPNet.Orders.close(orderId ?: "")
                }
            } else {
                TapIAPTracker.trackFail(
                    "launchBillingFlow",
                    currentSessionId,
                    message = "handelResult: ${result.debugMessage}"
                )
            }
            // For every non-OK code the listener gets the checkout result unchanged, with a null
            // purchase.
            listener?.onPurchaseUpdated(result, null)
        }
    }

    /**
     * Skips login when an open id is already stored; otherwise processIAP runs only from the login
     * success callback.
     */
    private fun requestLogin(billingParams: BillingFlowParams, activity: Activity, listener: PurchaseUpdatedListener?) {
        val openId = TapPaymentLoginUtils.getOpenId()
        // Login cancel and login failure end the flow here with LOGIN_CANCEL or LOGIN_ERROR and a
        // null purchase, so processIAP is not reached.
        val callback = object : TapTapCallback<String> {
            override fun onSuccess(result: String) {
                // The login result is parsed as JSON only to read "openid" for tracking; a missing
                // key gives an empty string from optString.
                val accountUser = JSONObject(result)
                val accountId = accountUser.optString("openid")
                CheckOutBusinessTrack.paymentLoginSucceedResult(accountId)
                processIAP(billingParams, activity, listener)
            }

            override fun onCancel() {
                super.onCancel()
                CheckOutBusinessTrack.paymentLoginCancelResult()
                TapIAPTracker.trackFail(
                    "launchBillingFlow",
                    currentSessionId,
                    message = "User login cancel"
                )
                listener?.onPurchaseUpdated(TapPaymentResult(TapPaymentResponseCode.LOGIN_CANCEL, "User login cancel"), null)
            }

            override fun onFail(exception: TapTapException) {
                exception.printStackTrace()
                CheckOutBusinessTrack.paymentLoginFailedResult()
                TapIAPTracker.trackFail(
                    "launchBillingFlow",
                    currentSessionId,
                    message = "loginOnFail: ${exception.message}"
                )
                listener?.onPurchaseUpdated(TapPaymentResult(TapPaymentResponseCode.LOGIN_ERROR, exception.message ?: "User login error"), null)
            }
        }
        // isBlank treats a whitespace-only open id as not logged in.
        if (openId.isBlank()) {
            TapPaymentLoginUtils.login(activity, callback)
            // Recorded right after login is requested, together with whether the TapTap client
            // package is on the device.
            CheckOutBusinessTrack.paymentToLogin(isTapClientInstalled(activity))
        } else {
            processIAP(billingParams, activity, listener)
        }

    }

    /**
     * Creates a server order for the product, builds checkout parameters from the order and the
     * product details, and opens checkout on the given activity.
     */
    private fun processIAP(billingParams: BillingFlowParams, activity: Activity, listener: PurchaseUpdatedListener?) {
        // Cannot be null here, because launchBillingFlow returned before requestLogin whenever
        // productDetails was null.
        val productDetails = billingParams.productDetailsParams!!.productDetails!!
        MainScope().launch {
            withContext(Dispatchers.IO) {
                val orderBean = CreateOrderRequestBean(
                    item = productDetails.productId ?: "",
                    extra = billingParams.obfuscatedAccountId
                )
                IAPNet.Orders.create(orderBean)
            }
                .onSuccess {
                    // The price shown in checkout comes from the created order's price, not from
                    // the product details queried earlier.
                    val priceBean = TapTapPriceBean(
                        amount = it.price.amount,
                        currency = it.price.currency,
                        formatPrice = it.price.formatPrice
                    )
                    val tapTapGoodsDetail = TapTapGoodsDetail(
                        name = productDetails.name,
                        summary = productDetails.description,
                        price = priceBean,
                        icon = productDetails.icon
                    )
                    // Uses the server order id and transaction id, the IAP business type, an empty
                    // third argument, and empty-string defaults for a missing account id or
                    // description.
                    val params = TapTapCheckOutParams(
                        it.id,
                        PaymentBusinessType.IAP,
                        "",
                        tapTapGoodsDetail,
                        billingParams.obfuscatedAccountId ?: "",
                        productDetails.description ?: "",
                        priceBean,
                        it.transactionId
                    )
                    val checkOut = TapTapCheckOut.Builder().params(params).build()
                    // If the builder returns null, checkout is never opened and the listener gets
                    // ERROR directly; nothing calls handelResult.
                    if (checkOut == null) {
                        TapIAPTracker.trackFail(
                            "launchBillingFlow",
                            currentSessionId,
                            message = "processIAP TapTapCheckOut is null"
                        )
                        listener?.onPurchaseUpdated(
                            TapPaymentResult(TapPaymentResponseCode.ERROR, "TapTapCheckOut is null"), null
                        )
                    } else {
                        // Checkout reports back through the callback. The TapTapTransaction it
                        // receives is ignored, and the result is resolved against the order id
                        // from creation.
                        checkOut.open(
                            activity, object : TapCheckResultCallback {
                                override fun onCheckResultUpdated(result: TapPaymentResult, orderBean: TapTapTransaction?) {
                                    handelResult(result, it.id, listener)
                                }
                            }
                        )
                    }
                }
                .onFailure {
                    TapIAPTracker.trackFail(
                        "launchBillingFlow",
                        currentSessionId,
                        message = "processIAP onFailure: ${it.message}"
                    )
                    // Order creation failures map the same way as in the other methods: a
                    // PaymentException keeps its own code, and anything else becomes ERROR.
                    val result = if (it is PaymentException) {
                        it.to()
                    } else {
                        TapPaymentResult(TapPaymentResponseCode.ERROR, it.message)
                    }
                    TapLogger.d("TapTapIAPImpl ${result.responseCode}, ${result.debugMessage}")
                    listener?.onPurchaseUpdated(result, null)
                }
        }
    }

    /**
     * Returns false for a null context, a missing package manager or any exception; on Android
     * getPackageInfo throws when the package is not installed, so that case also ends as false.
     */
    private fun isTapClientInstalled(context: Context?): Boolean {
        var installed = false
        try {
            context?.packageManager?.getPackageInfo("com.taptap.global", 0)
                ?.let { installed = true }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return installed
    }
}
