/*
 * Wraps the payment backend's product and order HTTP endpoints as suspend functions that return
 * Result instead of throwing. Each call goes through execute, which turns network exceptions into
 * PaymentException via toPaymentException, and most go through decode, which maps the response
 * element to the expected bean. Products.query splits large id lists into parallel batches and
 * merges the answers. Orders.get polls the order detail through retry until the order is paid, the
 * attempts run out or its timeout ends. All calls share one Retrofit service that is built on
 * first use.
 */
package com.taptap.payment.iap.net

import android.text.TextUtils
import com.taptap.payment.checkout.net.bean.CreateOrderRequestBean
import com.taptap.payment.checkout.net.bean.UnfinishedOrderListBean
import com.taptap.payment.iap.api.bean.ProductDetailListBean
import com.taptap.payment.protocol.bean.PurchaseInternalBean
import com.taptap.payment.protocol.config.TapPaymentConfig
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.payment.protocol.utils.TapPaymentLoginUtils
import com.taptap.sdk.common.network.provideRetrofitWithLog
import com.taptap.sdk.common.network.throwable.ApiErr
import com.taptap.sdk.common.network.throwable.TapNetworkException
import com.taptap.sdk.kit.internal.extensions.getBaseUrl
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import org.json.JSONObject
import java.io.IOException

internal object IAPNet {

    /**
     * The base URL and TapPaymentConfig.enableLog are read only once, on first access, so later
     * changes to either do not reach this service.
     */
    private val apiService: IapNetApi by lazy(LazyThreadSafetyMode.NONE) {
        provideRetrofitWithLog(
            baseUrl = getBaseUrl(),
            enableLog = TapPaymentConfig.enableLog,
        ).create(IapNetApi::class.java)
    }

    private suspend inline fun <reified T> execute(
        crossinline block: suspend () -> T,
    ): Result<T> {
        // recoverCatching keeps the result a failure either way: TapNetworkException is swapped
        // for a PaymentException, and any other exception passes through unchanged.
        return runCatching { block() }
            .recoverCatching { throw if (it is TapNetworkException) toPaymentException(it) else it }
    }

    /**
     * A null response element throws IllegalArgumentException here, which the surrounding execute
     * captures as a failed Result.
     */
    private inline fun <reified T> decode(obj: JsonElement?): T {
        return obj?.let { TapJson.decodeFromJsonElement<T>(it) }
            ?: throw IllegalArgumentException("Failed to decode IAP response as ${T::class.java.name}")
    }

    private fun jsonBody(body: JSONObject): JsonObject {
        // Round-trips the org.json body through its string form to get the kotlinx JsonObject that
        // the service methods accept.
        return requireNotNull(TapJson.decodeFromString<JsonObject>(body.toString()))
    }

    private fun toPaymentException(ex: Throwable): PaymentException {
        val tapEx = ex as? TapNetworkException
        val apiErr = tapEx?.err?.apiErr
        // ERROR_BUSINESS_ERROR uses the server's numeric code when ErrorCode.fromInt knows it and
        // NETWORK_ERROR otherwise. Any error that matches no branch, including one that is not a
        // TapNetworkException, becomes INTERNAL_SERVER_ERROR.
        val errorCode = when {
            apiErr == ApiErr.INVALID_TIME -> ErrorCode.TIME_NOT_SYNC

            apiErr == ApiErr.ERROR_BUSINESS_ERROR ->
                ErrorCode.fromInt(tapEx!!.err!!.code) ?: ErrorCode.NETWORK_ERROR

            apiErr == ApiErr.INVALID_CLIENT ||
                    (apiErr is ApiErr.UNKNOWN_ERROR && apiErr.err == "access_denied") ->
                ErrorCode.NOT_LOGIN

            else -> ErrorCode.INTERNAL_SERVER_ERROR
        }
        // Prefers the server's message, then the exception's own message, then an empty string.
        val message = tapEx?.err?.msg ?: ex.message.orEmpty()
        return PaymentException(errorCode, message)
    }

    // Runs the block up to four times until it succeeds; failures with the given code or I/O errors
    // back off exponentially before the next attempt.
    suspend fun <T> retry(
        code: ErrorCode? = null,
        block: suspend () -> Result<T>,
    ): Result<T> {
        val times = 4
        val initialDelay = 1000L
        val maxDelay = 2000L
        val factor = 2.0
        var currentDelay = initialDelay
        var lastResult: Result<T>? = null
        repeat(times) {
            val executeResult = block()

            val exception = executeResult.exceptionOrNull()
            if (exception != null) {
                // A failure that is not retryable does not end the loop; the next attempt starts
                // at once with no wait.
                val retryable = (code != null && exception is PaymentException && exception.code == code) || exception is IOException

                if (retryable && it < times - 1) {
                    delay(currentDelay)
                    // The delays run 1000 ms, then 2000 ms, then 2000 ms, because the doubling is
                    // capped at maxDelay. No wait follows the last attempt.
                    currentDelay = (currentDelay * factor).toLong().coerceAtMost(maxDelay)
                }
            }
            lastResult = executeResult
            // Returns on the first success; otherwise the failure from the fourth attempt is what
            // comes back.
            if (lastResult?.isSuccess == true) return lastResult!!
        }

        // lastResult is set on every pass, so with four attempts this fallback is not reached.
        return lastResult
            ?: Result.failure(PaymentException(ErrorCode.NETWORK_ERROR, "Network error"))
    }

    object Products {
        suspend fun query(productIds: Array<String>, clientId: String?): Result<ProductDetailListBean> {
            return coroutineScope {
                // Up to 100 ids go out in one request. For example, 250 ids become chunks of 100,
                // 100 and 50, sent as three parallel requests.
                if (productIds.size <= 100) {
                    return@coroutineScope queryBatch(productIds, clientId)
                }

                // Larger requests are split into batches of 100 ids queried in parallel
                withTimeoutOrNull(30_000) {
                    productIds.toList()
                        .chunked(100)
                        .map { chunk -> async { queryBatch(chunk.toTypedArray(), clientId) } }
                        .awaitAll()
                }.let { results ->
                    if (results == null) {
                        // On timeout, withTimeoutOrNull cancels the batches still running, and
                        // results from batches that had already finished are dropped.
                        return@coroutineScope Result.failure(PaymentException(ErrorCode.NETWORK_ERROR, "Query products timeout"))
                    }

                    // The first failed batch in chunk order decides the error, and results from
                    // the successful batches are discarded.
                    results.firstNotNullOfOrNull { it.exceptionOrNull() }?.let { error ->
                        return@coroutineScope Result.failure(error)
                    }

                    // Every batch succeeded at this point, so getOrThrow cannot throw. Lists are
                    // joined in chunk order, and appInfo comes from the first batch that has one.
                    Result.success(
                        ProductDetailListBean(
                            list = results.flatMap { it.getOrThrow().list },
                            unavailableProductIds = results.flatMap { it.getOrThrow().unavailableProductIds.orEmpty() },
                            appInfo = results.firstNotNullOfOrNull { it.getOrThrow().appInfo },
                        )
                    )
                }
            }
        }

        /**
         * A null clientId is sent as an empty string, and the open id is read from the login state
         * on each call.
         */
        private suspend fun queryBatch(ids: Array<String>, clientId: String?): Result<ProductDetailListBean> {
            return execute {
                decode(
                    apiService.getUrl(
                        "/iap/v1/products",
                        mapOf(
                            "product_ids" to ids.joinToString(","),
                            "client_id" to (clientId ?: ""),
                            "open_id" to TapPaymentLoginUtils.getOpenId()
                        )
                    )
                )
            }
        }
    }

    object Orders {

        suspend fun create(createOrderBody: CreateOrderRequestBean): Result<PurchaseInternalBean> {
            val body = JSONObject().apply {
                put("goods_open_id", createOrderBody.item)
                // The extra field is sent only when it is neither null nor empty, so the
                // empty-string fallback is never used.
                if (!TextUtils.isEmpty(createOrderBody.extra)) put(
                    "extra",
                    createOrderBody.extra ?: ""
                )
            }
            return execute {
                decode(
                    apiService.postUrl(
                        "/order/v2/create",
                        jsonBody(body)
                    )
                )
            }
        }

        /**
         * The timeout covers the whole polling run. Retry waits add up to 1000 + 2000 + 2000 ms,
         * so with slow requests the default 10 s can end polling before the fourth attempt, and
         * the result is then ORDER_VERIFY_ERROR.
         */
        suspend fun get(orderId: String, timeout: Long = 10_000): Result<PurchaseInternalBean> {
            return withTimeoutOrNull(timeout) {
                retry<PurchaseInternalBean>(code = ErrorCode.ORDER_NOT_APPROVED) {
                    val result = execute {
                        decode<PurchaseInternalBean>(
                            apiService.getUrl(
                                "/order/v1/detail",
                                mapOf("order_id" to orderId)
                            )
                        )
                    }
                    // A failed request goes back to retry unchanged: I/O errors and server errors
                    // coded ORDER_NOT_APPROVED are retried after a wait.
                    val orderDetail = result.getOrNull() ?: return@retry result

                    when (orderDetail.state) {
                        PurchaseInternalBean.State.PAID, PurchaseInternalBean.State.COMPLETED -> result
                        // Unpaid states are mapped to ORDER_NOT_APPROVED, the code passed to
                        // retry, so the order is polled again after the backoff delay.
                        PurchaseInternalBean.State.UNKNOWN, PurchaseInternalBean.State.PAYMENT_PENDING ->
                            Result.failure(PaymentException(ErrorCode.ORDER_NOT_APPROVED, "Confirm Purchase didn't Pay "))

                        else -> Result.failure(
                            PaymentException(
                                ErrorCode.ORDER_VERIFY_ERROR,
                                "Confirm Purchase status error, status:${orderDetail.state.code}"
                            )
                        )
                    }
                }
            } ?: Result.failure(PaymentException(ErrorCode.ORDER_VERIFY_ERROR, "Confirm Purchase timeout"))

        }

        suspend fun finish(orderId: String, purchaseToken: String): Result<PurchaseInternalBean> {
            return execute {
                decode(
                    apiService.postUrl(
                        "/order/v1/finish",
                        jsonBody(JSONObject().apply {
                            put("order_id", orderId)
                            put("purchase_token", purchaseToken)
                        })
                    )
                )
            }
        }

        /**
         * The raw element is returned with no decode, so an empty response body still counts as
         * success.
         */
        suspend fun close(orderId: String): Result<JsonElement?> {
            return execute {
                apiService.postUrl(
                    "/order/v1/close",
                    jsonBody(JSONObject().apply { put("order_id", orderId) })
                )
            }
        }

        /**
         * Unlike the product query, the caller supplies the open id here.
         */
        suspend fun queryUnfinished(clientId: String, openId: String): Result<UnfinishedOrderListBean> {
            return execute {
                decode(
                    apiService.getUrl(
                        "/order/v1/unfinished-list",
                        mapOf("client_id" to clientId, "open_id" to openId)
                    )
                )
            }
        }
    }
}
