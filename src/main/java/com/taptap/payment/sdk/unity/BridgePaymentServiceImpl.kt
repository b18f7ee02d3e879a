/*
 * Connects engine bridge calls to the TapTap in-app purchase client and answers each call by
 * passing an EngineBridgeResult, serialized to JSON text, to a callback. initSDK sets up the core
 * SDK. retrieveProducts fills a product cache that purchase reads, so a product can only be bought
 * after it has been fetched. Successful purchases and restored unfinished purchases fill a
 * purchase cache keyed by order id. finishTransaction reads that cache to build its finish request
 * and removes the entry when the finish succeeds.
 */
package com.taptap.payment.sdk.unity

import android.app.Activity
import androidx.annotation.Keep
import com.taptap.payment.iap.api.BillingFlowParams
import com.taptap.payment.iap.api.FinishPurchaseParams
import com.taptap.payment.iap.api.FinishPurchaseResponseListener
import com.taptap.payment.iap.api.ProductDetailsResponseListener
import com.taptap.payment.iap.api.PurchaseUpdatedListener
import com.taptap.payment.iap.api.PurchasesResponseListener
import com.taptap.payment.iap.api.QueryProductDetailsParams
import com.taptap.payment.iap.api.TapTapIAP
import com.taptap.payment.iap.api.bean.ProductDetails
import com.taptap.payment.iap.api.bean.Purchase
import com.taptap.payment.protocol.bean.TapPaymentResponseCode
import com.taptap.payment.protocol.bean.TapPaymentResult
import com.taptap.payment.protocol.config.TapPaymentConfig
import com.taptap.payment.sdk.unity.config.PaymentInitConfig
import com.taptap.sdk.core.TapTapSdk
import com.taptap.sdk.core.TapTapSdkOptions
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallback
import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeResult
import com.taptap.sdk.kit.internal.json.TapJson
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

@Keep
class BridgePaymentServiceImpl : BridgePaymentService {

    /**
     * Built lazily on first use. Every call goes through a safe call, so if this is null the
     * request is skipped and the callback is never invoked.
     */
    private val payment: TapTapIAP? by lazy { TapTapIAP.newBuilder().build() }

    /**
     * Product details keyed by product id, written only by successful retrieveProducts responses.
     * A later fetch overwrites the same id, and nothing here removes entries.
     */
    private val productCache = ConcurrentHashMap<String, ProductDetails>()

    /**
     * Purchases keyed by order id, added by successful purchases and restores and removed when
     * finishTransaction succeeds. Concurrent maps let listener callbacks write while bridge calls
     * read.
     */
    private val purchaseCache = ConcurrentHashMap<String, Purchase>()

    private fun invokeResult(
        callback: EngineBridgeCallback,
        result: EngineBridgeResult<String>
    ) {
        // Every result sent through this helper is logged at error level, successes included.
        TapLogger.loge(TAG, "callback invoke result: $result")

        // If serialization fails, the callback receives an empty string rather than no call at
        // all.
        callback.onResult(result.serializedString().orEmpty())
    }

    override fun initSDK(
        activity: Activity?,
        clientId: String?,
        clientToken: String?,
        configJson: String?
    ) {
        // A missing, empty or malformed config falls back to the default PaymentInitConfig. The
        // flags below are therefore set even when the arguments turn out to be invalid.
        val config = configJson.parseFromJson<PaymentInitConfig>() ?: PaymentInitConfig()

        TapTapKit.RND = config.isRNDMode

        TapPaymentConfig.enableLog = config.enableLog

        // Invalid arguments only log and return, so TapTapSdk stays uninitialized and the caller
        // is not told.
        if (activity == null || clientId.isNullOrEmpty() || clientToken.isNullOrEmpty()) {
            TapLogger.loge(
                TAG, "initSDK arguments error " +
                        "activity: $activity, clientId: $clientId, clientToken: $clientToken"
            )
            return
        }

        TapTapSdk.init(
            activity,
            TapTapSdkOptions(
                clientId,
                clientToken,
                config.regionCode,
                enableLog = config.enableLog,
            )
        )
    }

    override fun purchase(
        activity: Activity?,
        productId: String?,
        obfuscatedAccountId: String?,
        callback: EngineBridgeCallback?
    ) {
        // With no callback there is no way to report a result, so the call is dropped after
        // logging.
        if (callback == null) {
            TapLogger.loge(TAG, "purchase arguments error , callback == null")
            return
        }

        // Billing starts only for a product already returned by retrieveProducts and only with a
        // non-null activity. Any other case reports ITEM_UNAVAILABLE with the product id as data.
        if (productCache.containsKey(productId) && activity != null) {
            val productDetails = productCache[productId]
            val billingParams = BillingFlowParams.newBuilder()
                .setProductDetailsParams(
                    BillingFlowParams.ProductDetailsParams
                        .newBuilder()
                        .setProductDetails(productDetails)
                        .build()
                )
                .setObfuscatedAccountId(obfuscatedAccountId)
                .build()

            payment?.launchBillingFlow(
                activity,
                billingParams,
                object : PurchaseUpdatedListener {
                    override fun onPurchaseUpdated(result: TapPaymentResult, purchase: Purchase?) {
                        // A blank debug message becomes "success" whatever the response code, so
                        // the engine must read the code field to learn the outcome.
                        val msg = result.debugMessage.let {
                            if (it.isNullOrBlank()) {
                                "success"
                            } else {
                                it
                            }
                        }

                        val purchaseId = purchase?.orderId

                        // The purchase is cached only for an OK result with an order id, because
                        // finishTransaction looks purchases up by that id.
                        if (result.responseCode == TapPaymentResponseCode.OK
                            && purchase != null && purchaseId != null
                        ) {
                            purchaseCache[purchaseId] = purchase
                        }

                        // Missing purchase fields become empty strings, so the engine always
                        // receives a receipt object, even on failure.
                        callback.onResult(
                            EngineBridgeResult(
                                result.responseCode.value,
                                msg,
                                PurchaseReceipt(
                                    purchase?.productId ?: "",
                                    purchase?.purchaseToken ?: "",
                                    orderId = purchase?.orderId ?: "",
                                )
                            ).serializedString().orEmpty()
                        )
                    }
                }
            )
        } else {
            invokeResult(
                callback,
                EngineBridgeResult(
                    TapPaymentResponseCode.ITEM_UNAVAILABLE.value,
                    "Invalid Product, please check it again. productId: $productId",
                    productId
                )
            )
        }
    }

    override fun retrieveProducts(productIds: Array<String>?, callback: EngineBridgeCallback?) {
        if (callback == null) {
            TapLogger.loge(
                TAG,
                "retrieveProducts arguments error , callback == null"
            )
            return
        }

        // Blank ids are dropped before querying. For example, ["", " ", "gem"] becomes ["gem"]. A
        // null array or all-blank ids yields ILLEGAL_ARGUMENT without calling the client.
        val validIds = productIds
            ?.filter {
                it.isNotBlank()
            } ?: emptyList()

        if (validIds.isEmpty()) {
            invokeResult(
                callback,
                EngineBridgeResult(
                    TapPaymentResponseCode.ILLEGAL_ARGUMENT.value,
                    "error argument",
                    "no valid product id"
                )
            )
            return
        }

        // The private method takes non-null, already filtered arguments, so it does no checks of
        // its own.
        retrieveProductsSafeArgs(validIds, callback)
    }

    private fun retrieveProductsSafeArgs(
        productIds: List<String>,
        callback: EngineBridgeCallback,
    ) {
        // Each id is queried as product type "inapp". The list is presized to the number of ids.
        val productList = ArrayList<QueryProductDetailsParams.Product>(productIds.size)
        productIds.forEach {
            productList.add(
                QueryProductDetailsParams
                    .Product
                    .newBuilder()
                    .setProductId(it)
                    .setProductType("inapp")
                    .build()
            )
        }

        val queryProductDetailsParams =
            QueryProductDetailsParams.newBuilder().setProductList(productList).build()

        payment?.queryProductDetailsAsync(
            queryProductDetailsParams,
            object : ProductDetailsResponseListener {
                override fun onProductDetailsResponse(
                    result: TapPaymentResult,
                    productDetailsList: List<ProductDetails>?,
                    unavailableProductIds: List<String>?
                ) {
                    // Details are cached only for an OK result with a list. Entries with a null
                    // productId are skipped, so purchase can never find them.
                    if (result.responseCode == TapPaymentResponseCode.OK
                        && productDetailsList != null
                    ) {
                        productDetailsList.forEach {
                            val id = it.productId
                            if (id != null) {
                                productCache[id] = it
                            }
                        }
                        // The success message embeds the unavailable ids. For example, a missing
                        // "coin" gives "success + unavailableProductIds: [coin]" while the array
                        // holds only the found details.
                        callback.onResult(
                            EngineBridgeResult(
                                TapPaymentResponseCode.OK.value,
                                "success + unavailableProductIds: $unavailableProductIds",
                                productDetailsList.toTypedArray()
                            ).serializedString().orEmpty()
                        )
                    } else {
                        // Unlike the other error paths, this one always reports ERROR rather than
                        // the result's own code. The data field carries the result's text form.
                        val msg = result.debugMessage ?: ""
                        invokeResult(
                            callback,
                            EngineBridgeResult(
                                TapPaymentResponseCode.ERROR.value,
                                msg + unavailableProductIds,
                                result.toString()
                            )
                        )
                    }
                }
            }
        )
    }

    override fun restorePurchase(callback: EngineBridgeCallback?) {

        if (callback == null) {
            TapLogger.loge(
                TAG,
                "restorePurchase arguments error , callback == null"
            )
            return
        }

        // Unfinished purchases are cached by order id, so finishTransaction can find purchases
        // that did not come through purchase on this instance.
        payment?.queryUnfinishedPurchaseAsync(object : PurchasesResponseListener {
            override fun onQueryPurchasesResponse(result: TapPaymentResult, purchases: List<Purchase>?) {
                if (result.responseCode == TapPaymentResponseCode.OK && purchases != null) {

                    purchases.forEach {
                        val id = it.orderId
                        if (id != null) {
                            purchaseCache[id] = it
                        }
                    }
                    callback.onResult(
                        EngineBridgeResult(
                            TapPaymentResponseCode.OK.value,
                            "success",
                            purchases.toTypedArray()
                        ).serializedString().orEmpty()
                    )
                } else {
                    val msg = result.debugMessage ?: ""

                    // Failures keep the result's own response code. The data field is a text
                    // description of the returned list, including its size, which may be null.
                    invokeResult(
                        callback,
                        EngineBridgeResult(
                            result.responseCode.value,
                            msg,
                            "purchase restore purchase list size = ${purchases?.size} ,purchases = $purchases"
                        )
                    )
                }
            }
        })
    }

    /**
     * There is no callback, so the outcome is only logged. A cached purchase is required, so call
     * this after purchase or restorePurchase has stored the order id.
     */
    override fun finishTransaction(transactionId: String?) {

        if (transactionId.isNullOrBlank()) {
            TapLogger.loge(TAG, "finishTransaction arguments error , transactionId: $transactionId")
            return
        }
        val purchase = purchaseCache[transactionId]

        if (purchase == null) {
            TapLogger.loge(TAG, "can't find purchase info , transactionId: $transactionId")
            return
        }

        // The finish request uses the order id and token from the cached purchase, not the raw
        // transactionId string.
        payment?.finishPurchaseAsync(
            FinishPurchaseParams.newBuilder().setId(purchase.orderId)
                .setPurchaseToken(purchase.purchaseToken)
                .build(),
            object : FinishPurchaseResponseListener {
                override fun onFinishPurchaseResponse(result: TapPaymentResult, purchase: Purchase?) {
                    if (result.responseCode != TapPaymentResponseCode.OK) {
                        TapLogger.loge(
                            TAG,
                            "finishTransaction error , result = $result, transactionId: $transactionId"
                        )
                    } else {
                        TapLogger.logi(TAG, "finishTransaction success transactionId: $transactionId")
                        // Removal uses the order id of the purchase returned by the listener. If
                        // that purchase is null, the cache entry stays and a later call will try
                        // to finish it again.
                        if (purchase!=null) {
                            purchase.orderId?.let { purchaseCache.remove(it) }
                        }
                    }
                }
            }
        )
    }

    companion object {
        const val TAG = "BridgePaymentServiceImpl"
    }
}

/**
 * Encodes this value with the shared [TapJson] instance; returns null when encoding fails.
 */
private inline fun <reified T> T.serializedString(): String? =
    try {
        // T is reified, so the serializer is chosen from the static type at the call site, such as
        // a result holding a String versus an array payload.
        TapJson.json.encodeToString(this)
    } catch (e: Exception) {
        TapLogger.loge("TapJson", null, e)
        null
    }

/**
 * Decodes this JSON text with the shared [TapJson] instance; returns null for null or empty
 * text or when decoding fails.
 */
private inline fun <reified T> String?.parseFromJson(): T? {
    // Null and empty text both return null here, without trying to decode.
    val text = this ?: ""
    if (text.isEmpty()) {
        return null
    }
    return try {
        TapJson.json.decodeFromString<T>(text)
    } catch (e: Exception) {
        TapLogger.loge("TapJson", null, e)
        null
    }
}
