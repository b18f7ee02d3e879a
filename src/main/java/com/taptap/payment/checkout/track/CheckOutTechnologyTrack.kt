/*
 * Holds the context of one checkout attempt in process-wide singleton state and sends technical
 * tracking events through PaymentTrackManager.traceTechnology. paymentStart records the start time
 * and the order, business type and client identifiers, and setOpenId adds the open id. getCtx
 * appends these to every event. SessionDuration reports the span from paymentStart to
 * sessionEndTime, while ConfirmPayment reports how order confirmation ended, using its own
 * timestamps and payment details. paymentStart should run before any event is sent; otherwise
 * events carry a start time of 0 and empty identifiers.
 */
package com.taptap.payment.checkout.track

import com.taptap.payment.checkout.initializer.TapCheckoutStarter
import com.taptap.payment.protocol.bean.PaymentBusinessType
import com.taptap.payment.protocol.track.PaymentTrackManager

internal object CheckOutTechnologyTrack {

    /**
     * Stays 0 until paymentStart runs, so a session event sent earlier reports start_time as "0".
     */
    private var paymentStartTime: Long = 0
    private var referenceOrderId: String = ""
    private var clientId: String = ""
    /**
     * Holds "DEFAULT" until paymentStart replaces it with the name of the PaymentBusinessType
     * constant.
     */
    private var businessType: String = "DEFAULT"
    private var openId: String = ""

    /**
     * Each event adds this map with +, so on a key clash these values would win; none of the event
     * keys shown overlap with these four.
     */
    private fun getCtx(): Map<String, String> {
        return mapOf(
            "reference_order_id" to referenceOrderId,
            "business_type" to businessType,
            "client_id" to clientId,
            "open_id" to openId,
        )
    }

    /**
     * Overwrites the order context for a new attempt but leaves openId and all ConfirmPayment
     * fields as they are, so those keep values from an earlier attempt until set again. A null
     * TapCheckoutStarter.clientId is stored as "".
     */
    fun paymentStart(referenceOrderId: String, businessType: PaymentBusinessType) {
        paymentStartTime = System.currentTimeMillis()
        this.referenceOrderId = referenceOrderId
        this.businessType = businessType.name
        this.clientId = TapCheckoutStarter.clientId ?: ""
    }

    fun setOpenId(openId: String) {
        this.openId = openId
    }

    object SessionDuration {
        private var method: String = ""
        private var provider: String = ""

        /**
         * Method and provider are read only by sessionEndTime, which clears them after sending.
         */
        fun setMethod(method: String) {
            this.method = method
        }

        fun setProvider(provider: String) {
            this.provider = provider
        }

        /**
         * End time is taken at call time. After tracing, method and provider are reset to "", so a
         * following session reports them empty unless set again. paymentStartTime is not reset, so
         * a second call measures from the same start.
         */
        fun sessionEndTime(responseCode: String, message: String) {
            val track = mapOf(
                "action" to "sessionDuration",
                "start_time" to paymentStartTime.toString(),
                "end_time" to System.currentTimeMillis().toString(),
                "pay_method" to method,
                "pay_provider" to provider,
                "response_code" to responseCode,
                "response_message" to message
            ) + getCtx()
            PaymentTrackManager.traceTechnology(track)
            method = ""
            provider = ""
        }
    }

    /**
     * Confirm Order
     * 确认订单
     */
    object ConfirmPayment {
        /**
         * These timestamps are never reset, so an event sent without a fresh confirmOrderStart
         * reuses the previous attempt's start time, or 0 if none was recorded.
         */
        private var confirmOrderStartTime: Long = 0
        private var confirmOrderEndTime: Long = 0
        private var doubleCheckStartTime: Long = 0

        private var method: String = ""
        private var provider: String = ""
        private var transactionId: String = ""

        /**
         * Sent with succeed, cancel and error alike; it keeps its last value across attempts.
         */
        fun setTransactionId(transactionId: String) {
            this.transactionId = transactionId
        }

        fun setPaymentMethod(method: String, provider: String) {
            this.method = method
            this.provider = provider
        }

        /**
         * Call this before succeed, cancel or error so that start_confirm_order_time belongs to
         * the current confirmation.
         */
        fun confirmOrderStart() {
            confirmOrderStartTime = System.currentTimeMillis()
        }

        fun doubleCheckStart() {
            doubleCheckStartTime = System.currentTimeMillis()
        }

        /**
         * succeed and cancel send the same fields and differ only in the end_type value.
         */
        fun succeed() {
            confirmOrderEndTime = System.currentTimeMillis()
            PaymentTrackManager.traceTechnology(
                mapOf(
                    "action" to "confirmPayment",
                    "start_confirm_order_time" to confirmOrderStartTime.toString(),
                    "end_confirm_order_time" to confirmOrderEndTime.toString(),
                    "end_type" to "succeed",
                    "pay_method" to method,
                    "pay_provider" to provider,
                    "transaction_id" to transactionId,
                ) + getCtx()
            )
        }

        fun cancel() {
            confirmOrderEndTime = System.currentTimeMillis()
            PaymentTrackManager.traceTechnology(
                mapOf(
                    "action" to "confirmPayment",
                    "start_confirm_order_time" to confirmOrderStartTime.toString(),
                    "end_confirm_order_time" to confirmOrderEndTime.toString(),
                    "end_type" to "cancel",
                    "pay_method" to method,
                    "pay_provider" to provider,
                    "transaction_id" to transactionId,
                ) + getCtx()
            )
        }

        /**
         * The end-time key depends on isDoubleConfirm. true writes second_end_confirm_order_time
         * and false writes first_end_confirm_order_time, never plain end_confirm_order_time. A
         * null errorMessage is sent as "unknown_error".
         */
        fun error(isDoubleConfirm: Boolean, errorMessage: String?, confirmOrderEndType: String) {
            // The same end-time field is updated here as in succeed and cancel, but the key it is
            // sent under depends on isDoubleConfirm.
            confirmOrderEndTime = System.currentTimeMillis()
            PaymentTrackManager.traceTechnology(
                mapOf(
                    "action" to "confirmPayment",
                    "start_confirm_order_time" to confirmOrderStartTime.toString(),
                    (if (isDoubleConfirm) "second" else "first") + "_end_confirm_order_time" to confirmOrderEndTime.toString(),
                    "end_type" to confirmOrderEndType,
                    "pay_method" to method,
                    "pay_provider" to provider,
                    "error_message" to (errorMessage ?: "unknown_error"),
                    "is_double_confirm" to isDoubleConfirm.toString(),
                    "transaction_id" to transactionId
                ) + getCtx()
            )
        }
    }
}
