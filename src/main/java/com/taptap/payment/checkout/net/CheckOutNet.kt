/*
 * Sends a checkout request. checkout builds an org.json body from the optional params and reparses
 * it into a kotlinx JsonObject. It submits that through a lazily built Retrofit service and wraps
 * the response in a Result. A Throwable from the body conversion or the call becomes a failed
 * Result holding a PaymentException whose code is mapped from the network error.
 */
package com.taptap.payment.checkout.net

import android.text.TextUtils
import com.taptap.payment.checkout.api.bean.TapTapCheckOutParams
import com.taptap.payment.checkout.net.bean.CheckoutBean
import com.taptap.payment.protocol.bean.TapTapGoodsDetail
import com.taptap.payment.protocol.bean.TapTapPriceBean
import com.taptap.payment.protocol.config.TapPaymentConfig
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.sdk.common.network.provideRetrofitWithLog
import com.taptap.sdk.common.network.throwable.ApiErr
import com.taptap.sdk.common.network.throwable.TapNetworkException
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.extensions.getBaseUrl
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.serializer
import org.json.JSONObject

object CheckOutNet {

    /**
     * Built on first use from the base URL and the TapPaymentConfig.enableLog value read at that
     * moment.
     */
    private val apiService: CheckoutPaymentsApi by lazy(LazyThreadSafetyMode.NONE) {
        provideRetrofitWithLog(getBaseUrl(), TapPaymentConfig.enableLog)
            .create(CheckoutPaymentsApi::class.java)
    }


    // 提取 Throwable 为 PaymentException 的逻辑
    private fun Throwable.toPaymentException(): PaymentException {
        // Only a TapNetworkException carries an api error. Any other Throwable, such as the one
        // from requireNotNull, leaves apiErr null and maps to INTERNAL_SERVER_ERROR with the
        // message "Unknown error".
        val networkException = this as? TapNetworkException
        val apiErr = networkException?.err?.apiErr

        val errorCode = when {
            apiErr == ApiErr.INVALID_CLIENT -> ErrorCode.NOT_LOGIN
            apiErr == ApiErr.INVALID_TIME -> ErrorCode.TIME_NOT_SYNC
            // A business error takes the server's numeric code if ErrorCode.fromInt knows it, else
            // NETWORK_ERROR. The !! holds because apiErr was read from this same err.
            apiErr == ApiErr.ERROR_BUSINESS_ERROR -> ErrorCode.fromInt(networkException!!.err!!.code)
                ?: ErrorCode.NETWORK_ERROR
            apiErr is ApiErr.UNKNOWN_ERROR && apiErr.err == "access_denied" -> ErrorCode.NOT_LOGIN
            else -> ErrorCode.INTERNAL_SERVER_ERROR
        }

        val message = networkException?.err?.msg ?: "Unknown error"
        return PaymentException(errorCode, message)
    }

    suspend fun checkout(
        params: TapTapCheckOutParams?
    ): Result<CheckoutBean> {
        val jsonObject = JSONObject()

        // Each string field is sent only when it is non-empty, so a null params or an empty field
        // leaves its key out of the body.
        if (!TextUtils.isEmpty(params?.merchantId)) {
            jsonObject.put("merchant_id", params?.merchantId ?: "")
        }
        if (!TextUtils.isEmpty(params?.referenceOrderId)) {
            jsonObject.put("reference_order_id", params?.referenceOrderId ?: "")
        }

        if (!TextUtils.isEmpty(params?.extra)) {
            jsonObject.put("extra", params?.extra ?: "")
        }
        if (!TextUtils.isEmpty(params?.description)) {
            jsonObject.put("description", params?.description ?: "")
        }
        // The price and goods detail are serialized with kotlinx and then parsed into org.json
        // objects, so each is nested as a JSON object rather than a string.
        params?.totalPrice?.let {
            val priceJson = try {
                val json = TapJson.json
                json.encodeToString(json.serializersModule.serializer<TapTapPriceBean>(), it)
            } catch (e: Exception) {
                TapLogger.loge("TapJson", throwable = e)
                null
            }
            jsonObject.put(
                "price",
                JSONObject(priceJson ?: "")
            )
        }
        params?.goodsDetail?.let {
            val goodsDetailJson = try {
                val json = TapJson.json
                json.encodeToString(json.serializersModule.serializer<TapTapGoodsDetail>(), it)
            } catch (e: Exception) {
                TapLogger.loge("TapJson", throwable = e)
                null
            }
            jsonObject.put(
                "goods_detail",
                JSONObject(goodsDetailJson ?: "")
            )
        }
        // The type is the enum constant's name. When params or businessType is null, org.json's
        // put with a null value leaves the key absent.
        jsonObject.put("type", params?.businessType?.name)
        return try {
            val service = apiService
            val body = jsonObject.toString()
            var requestBody: JsonObject? = null
            // The kotlinx JsonObject is the type submitPayment takes. If parsing fails,
            // requestBody stays null and requireNotNull throws, and the outer catch turns that
            // into a failed Result.
            if (body.isNotEmpty()) {
                try {
                    val json = TapJson.json
                    requestBody = json.decodeFromString(json.serializersModule.serializer<JsonObject>(), body)
                } catch (e: Exception) {
                    TapLogger.loge("TapJson", throwable = e)
                }
            }
            Result.success(service.submitPayment(requireNotNull(requestBody)))
        } catch (e: Throwable) {
            Result.failure(e.toPaymentException())
        }
    }

}
