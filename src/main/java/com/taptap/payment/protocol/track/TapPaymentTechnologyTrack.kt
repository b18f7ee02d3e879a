/*
 * PaymentDuration collects one payment's timestamps and sends them in a single paymentDuration
 * event when succeed or error is called. startWithPaymentMethod must run first, as it resets every
 * field and sets the start time; the other setters then stamp each stage as it happens.
 */
package com.taptap.payment.protocol.track

/**
 * Technology events of one payment. A new payment overwrites the state of the previous one.
 */
object TapPaymentTechnologyTrack {

    object PaymentDuration {
        private var method: String = ""
        private var provider: String = ""
        private var referenceOrderId: String = ""
        private var transactionId: String = ""
        /**
         * Timestamps are epoch milliseconds; 0 means that stage never happened, and it is sent as
         * "0".
         */
        private var startTime: Long = 0
        private var createOrderStartTime: Long = 0
        private var openUrlTime: Long = 0
        private var returnUrlTime: Long = 0
        private var confirmPurchaseRequestTime: Long = 0
        private var endType: String = ""
        private var errorMessage: String = ""

        fun startWithPaymentMethod(method: String, provider: String, referenceOrderId: String) {
            this.method = method
            this.provider = provider
            this.referenceOrderId = referenceOrderId
            // Cleared so nothing from the previous payment leaks into this one's event.
            transactionId = ""
            startTime = System.currentTimeMillis()
            createOrderStartTime = 0
            openUrlTime = 0
            returnUrlTime = 0
            confirmPurchaseRequestTime = 0
            endType = ""
            errorMessage = ""
        }

        /**
         * Stamped when order creation begins, separate from startTime.
         */
        fun createOrderStartTime() {
            createOrderStartTime = System.currentTimeMillis()
        }

        fun setTransactionId(transactionId: String) {
            this.transactionId = transactionId
        }

        fun openUrlTime() {
            openUrlTime = System.currentTimeMillis()
        }

        fun returnUrlTime() {
            returnUrlTime = System.currentTimeMillis()
        }

        fun confirmPurchaseRequestTime() {
            confirmPurchaseRequestTime = System.currentTimeMillis()
        }

        /**
         * Records why the provider flow ended; sent with the payment's final event.
         */
        fun endType(name: String, errorMessage: String) {
            // A later call overwrites the earlier reason.
            endType = name
            this.errorMessage = errorMessage
        }

        fun succeed() {
            // Sends succeed with an empty message and ignores any recorded endType.
            trace("succeed", "")
        }

        /**
         * An end type recorded before wins over the generic "error".
         */
        fun error(msg: String, e: Throwable) {
            // With no end type recorded, msg "pay" and an exception whose message is "timeout"
            // send end type error with "pay timeout"; a null exception message gives "pay null".
            trace(endType.ifEmpty { "error" }, errorMessage.ifEmpty { "$msg ${e.message}" })
        }

        /**
         * Neither caller resets the state, so a second succeed or error resends the same
         * timestamps with a new end time.
         */
        private fun trace(endType: String, errorMessage: String) {
            PaymentTrackManager.traceTechnology(
                mapOf(
                    "action" to "paymentDuration",
                    "pay_method" to method,
                    "pay_provider" to provider,
                    "reference_order_id" to referenceOrderId,
                    "transaction_id" to transactionId,
                    "start_time" to startTime.toString(),
                    "create_order_start_time" to createOrderStartTime.toString(),
                    "open_url_time" to openUrlTime.toString(),
                    "return_url_time" to returnUrlTime.toString(),
                    "confirm_purchase_request_time" to confirmPurchaseRequestTime.toString(),
                    "end_time" to System.currentTimeMillis().toString(),
                    "end_type" to endType,
                    "error_message" to errorMessage,
                )
            )
        }
    }
}
