/*
 * Declares the payment network operations, each a suspend call that reports its outcome as a
 * Result rather than throwing, plus a shared retry helper with a default body. Callers wrap a
 * request in retry, which runs it up to four times and returns the first success. If every attempt
 * fails, it returns the last failure. It pauses between attempts only for network errors or the
 * chosen error code.
 */
package com.taptap.payment.core.net

import com.taptap.payment.core.api.bean.TapTapQueryInfoRequestBean
import com.taptap.payment.core.net.bean.CreateTradeRequestBean
import com.taptap.payment.core.net.bean.CreateTradeResponseBean
import com.taptap.payment.core.net.bean.PaymentConfigBean
import com.taptap.payment.core.net.bean.QueryPayInfoResponseBean
import com.taptap.payment.protocol.bean.ProviderParamsListBean
import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import kotlinx.coroutines.delay
import java.io.IOException

internal interface IPaymentNetExternal {
    suspend fun queryPayInfo(
        request: TapTapQueryInfoRequestBean
    ): Result<QueryPayInfoResponseBean>

    suspend fun createTrade(
        request: CreateTradeRequestBean
    ): Result<CreateTradeResponseBean>

    suspend fun authorize(
        transactionId: String,
        paramsNonce: String
    ): Result<TapTapTransaction>

    suspend fun refund(
        merchantId: String?,
        transactionId: String?,
        referenceOrderId: String?
    ): Result<TapTapTransaction>

    suspend fun cancel(
        merchantId: String?,
        transactionId: String?,
        referenceOrderId: String?
    ): Result<TapTapTransaction>

    suspend fun getProviderParams(): Result<ProviderParamsListBean>

    suspend fun confirmPaid(
        merchantId: String?,
        transactionId: String?,
        referenceOrderId: String?,
        timeoutMillis: Long = 10000L
    ): Result<TapTapTransaction>

    suspend fun getPaymentConfig(): Result<PaymentConfigBean>

    /**
     * 网络请求重试机制
     * 
     * 重试策略：
     * - 最多重试 3 次（总共 4 次执行）
     * - 使用指数退避：1秒 -> 2秒 -> 2秒（上限）
     * - 退避等待条件：网络异常(IOException) 或 特定错误码；其他失败不等待直接重试
     * 
     * @param errorCode 如果提供，则对该错误码进行退避等待
     * @param block 要执行的请求
     */
    suspend fun <T> retry(
        errorCode: ErrorCode? = null,
        block: suspend () -> Result<T>
    ): Result<T> {
        // Doubles after each wait and is capped at 2000 ms, so the three waits total at most 1000
        // + 2000 + 2000 = 5000 ms.
        var currentDelay = 1000L
        var lastResult: Result<T>? = null
        
        repeat(4) { attempt ->
            val result = block()
            lastResult = result
            
            // onFailure is inline, so the suspending delay inside it can run here.
            result.onFailure { e ->
                // 检查是否满足退避等待条件
                val shouldRetry = (errorCode != null && e is PaymentException && e.code == errorCode) ||
                    e is IOException // 网络异常
                
                // No wait follows the last attempt.
                if (shouldRetry && attempt < 3) {
                    delay(currentDelay)
                    // 指数退避：1s -> 2s -> 2s (上限)
                    currentDelay = (currentDelay * 2.0)
                        .toLong()
                        .coerceAtMost(2000L)
                }
            }
            // A success returns immediately and skips any remaining attempts; every failure,
            // whether or not it waited, falls through to the next attempt.
            if (result.isSuccess) return result
        }
        // After four failures this is the fourth attempt's failure; the NETWORK_ERROR fallback
        // applies only if lastResult was never set.
        return lastResult ?: Result.failure(PaymentException(ErrorCode.NETWORK_ERROR, "Network error"))
    }
}
