/*
 * Builds JSON request bodies for trade creation, payment query, authorization, confirmation,
 * cancellation and refund, and sends them through a lazily created Retrofit TradeApi. Every call
 * runs inside execute, so it returns a Result instead of throwing, and TapNetworkException
 * failures become PaymentException with an SDK ErrorCode. Bodies are assembled with org.json, then
 * re-parsed by jsonBody into a kotlinx JsonObject before sending. authorize and confirmPaid also
 * pass ORDER_NOT_APPROVED to retry, and confirmPaid bounds the whole sequence with a timeout.
 */
package com.taptap.payment.core.net.impl

import android.text.TextUtils
import com.taptap.payment.core.api.bean.TapTapQueryInfoRequestBean
import com.taptap.payment.core.net.IPaymentNetExternal
import com.taptap.payment.core.net.bean.CreateTradeRequestBean
import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.config.TapPaymentConfig
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.sdk.common.network.provideRetrofitWithLog
import com.taptap.sdk.common.network.throwable.ApiErr
import com.taptap.sdk.common.network.throwable.TapNetworkException
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.extensions.getBaseUrl
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonObject
import org.json.JSONObject

internal class PaymentSDKNetImpl : IPaymentNetExternal {

  /**
   * Built on first access with no locking, using the SDK base URL and the payment log flag.
   */
  private val apiService by lazy(LazyThreadSafetyMode.NONE) {
    provideRetrofitWithLog(
      getBaseUrl(),
      TapPaymentConfig.enableLog,
    ).create(TradeApi::class.java)
  }

  /**
   * A null merchantId, description or extra is sent as an empty string, while methodHash,
   * deviceData and paramsReturnUrl are added only when non-empty.
   */
  override suspend fun createTrade(bean: CreateTradeRequestBean) = execute {
    val json = JSONObject().apply {
      put("merchant_id", bean.merchantId ?: "")
      put("reference_order_id", bean.referenceOrderId)
      put("type", bean.type.name)
      put("method", bean.method)
      put("method_type", bean.methodType)
      // The price is serialized with TapJson and re-read as an org.json object; if that fails, the
      // error is logged and put receives null, which org.json treats as removing the key.
      put("price", try {
        JSONObject(TapJson.json.encodeToString(bean.price))
      } catch (e: Exception) {
        TapLogger.loge("TapJson", null, e)
        null
      })
      put("description", bean.description ?: "")
      put("extra", bean.extra ?: "")
      if (!TextUtils.isEmpty(bean.methodHash)) put("method_hash", bean.methodHash)
      if (!TextUtils.isEmpty(bean.deviceData)) put("device_data", bean.deviceData)
      if (!TextUtils.isEmpty(bean.paramsReturnUrl)) put("params_return_url", bean.paramsReturnUrl)
    }
    apiService.createTrade(json.jsonBody())
  }

  /**
   * Optional fields are included only when present, and the device data and return URL come from
   * the nested tradePaymentParams when it exists.
   */
  override suspend fun queryPayInfo(bean: TapTapQueryInfoRequestBean) = execute {
    val json = JSONObject().apply {
      put("transaction_id", bean.transactionId)
      if (!TextUtils.isEmpty(bean.method)) put("method", bean.method)
      // Only a null check here, so any non-null methodType is sent.
      if (bean.methodType != null) put("method_type", bean.methodType)
      if (!TextUtils.isEmpty(bean.methodHash)) put("method_hash", bean.methodHash)
      if (!TextUtils.isEmpty(bean.tradePaymentParams?.deviceData)) put("device_data", bean.tradePaymentParams?.deviceData)
      if (!TextUtils.isEmpty(bean.tradePaymentParams?.returnUrl)) put("params_return_url", bean.tradePaymentParams?.returnUrl)
    }
    apiService.payTrade(json.jsonBody())
  }

  override suspend fun authorize(transactionId: String, paramsNonce: String) = retry(
    ErrorCode.ORDER_NOT_APPROVED
  ) {
    execute {
      val json = JSONObject().apply {
        put("transaction_id", transactionId)
        put("params_nonce", paramsNonce)
      }
      apiService.authorizeTrade(json.jsonBody())
    }
  }

  /**
   * Fails at once with PAYMENT_PARAMS_ERROR only when both ids are null; a blank id passes this
   * check but is left out of the body.
   */
  override suspend fun confirmPaid(
    merchantId: String?,
    transactionId: String?,
    referenceOrderId: String?,
    timeoutMillis: Long,
  ) = (if (transactionId == null && referenceOrderId == null) {
    Result.failure(PaymentException(ErrorCode.PAYMENT_PARAMS_ERROR, "Confirm Purchase transactionId and referenceOrderId is null"))
  } else {
    // If timeoutMillis elapses, withTimeoutOrNull yields null and the elvis below returns an
    // ORDER_VERIFY_ERROR timeout failure.
    withTimeoutOrNull(timeoutMillis) {
      retry(ErrorCode.ORDER_NOT_APPROVED) {
        execute {
          val json = JSONObject().apply {
            if (merchantId.isNullOrBlank().not()) put("merchant_id", merchantId)
            if (transactionId.isNullOrBlank().not()) put("transaction_id", transactionId)
            if (referenceOrderId.isNullOrBlank().not()) put("reference_order_id", referenceOrderId)
          }
          apiService.confirmTrade(json.jsonBody())
        }.mapCatching { result ->
          when (result.status) {
            TapTapTransaction.TransactionState.SUCCESS -> result
            TapTapTransaction.TransactionState.PROCESSING -> throw PaymentException(
              ErrorCode.ORDER_NOT_APPROVED,
              "Confirm Transaction processing"
            )
            else -> throw PaymentException(
              ErrorCode.ORDER_VERIFY_ERROR,
              "Confirm Transaction status error, status:${result.status.code}"
            )
          }
        }
      }
    } ?: Result.failure(PaymentException(ErrorCode.ORDER_VERIFY_ERROR, "Confirm Purchase timeout"))
  })

  /**
   * Each id is sent only when not null or blank, so the server receives whichever identifiers the
   * caller has.
   */
  override suspend fun cancel(
    merchantId: String?,
    transactionId: String?,
    referenceOrderId: String?
  ) = execute {
    val json = JSONObject().apply {
      if (merchantId.isNullOrBlank().not()) put("merchant_id", merchantId)
      if (transactionId.isNullOrBlank().not()) put("transaction_id", transactionId)
      if (referenceOrderId.isNullOrBlank().not()) put("reference_order_id", referenceOrderId)
    }
    apiService.cancelTrade(json.jsonBody())
  }

  override suspend fun refund(
    merchantId: String?,
    transactionId: String?,
    referenceOrderId: String?
  ) = execute {
    val json = JSONObject().apply {
      if (merchantId.isNullOrBlank().not()) put("merchant_id", merchantId)
      if (transactionId.isNullOrBlank().not()) put("transaction_id", transactionId)
      if (referenceOrderId.isNullOrBlank().not()) put("reference_order_id", referenceOrderId)
    }
    apiService.refundTrade(json.jsonBody())
  }

  override suspend fun getPaymentConfig() = execute {
    apiService.getPaymentConfig()
  }

  override suspend fun getProviderParams() = execute {
    apiService.getProviderParams()
  }

  /**
   * 包裹一层 try-catch，将网络异常或者接口错误，转换成 PaymentException(ErrorCode, message)
   */
  private suspend inline fun <T> execute(block: suspend () -> T): Result<T> = runCatching {
    // Anything thrown here, including the IllegalArgumentException from jsonBody, is captured as a
    // failed Result.
    block()
  }.recoverCatching { t ->
    if (t is TapNetworkException) {
      throw t.toPaymentException()
    } else {
      throw t
    }
  }

  /**
   * 根据 TapNetworkException 的业务错误，转换为 sdk 内部的错误码
   */
  private fun Throwable.toPaymentException(): PaymentException {
    // The cast means a non-network Throwable has no apiErr and maps to INTERNAL_SERVER_ERROR.
    val networkException = this as? TapNetworkException
    val apiErr = networkException?.err?.apiErr
    val errorCode = when {
      apiErr == ApiErr.INVALID_TIME -> ErrorCode.TIME_NOT_SYNC
      // A business error uses the server's numeric code; if ErrorCode.fromInt does not recognise
      // it, the result is NETWORK_ERROR.
      apiErr == ApiErr.ERROR_BUSINESS_ERROR -> ErrorCode.fromInt(networkException!!.err!!.code) ?: ErrorCode.NETWORK_ERROR
      // 未登录
      apiErr == ApiErr.INVALID_CLIENT || (apiErr is ApiErr.UNKNOWN_ERROR && apiErr.err == "access_denied") -> ErrorCode.NOT_LOGIN
      else -> ErrorCode.INTERNAL_SERVER_ERROR
    }
    // The message prefers the server's error text, then the Throwable's own message, then an empty
    // string.
    return PaymentException(
      errorCode,
      networkException?.err?.msg ?: message ?: "",
    )
  }

  /**
   * Converts between the two JSON libraries by printing the org.json object and decoding the text
   * with TapJson.
   */
  private fun JSONObject.jsonBody(): JsonObject = run {
    val jsonString = toString()
    if (jsonString.isEmpty()) {
      null
    } else {
      try {
        // A decode failure is logged and yields null, which the elvis at the end turns into an
        // IllegalArgumentException.
        TapJson.json.decodeFromString<JsonObject>(jsonString)
      } catch (e: Exception) {
        TapLogger.loge("TapJson", null, e)
        null
      }
    }
  } ?: throw IllegalArgumentException("Failed to encode payment request body")
}
