/*
 * Implements the provider-facing tracking service by forwarding the duration calls to the shared
 * PaymentDuration state, so provider modules feed the same payment's record.
 */
package com.taptap.payment.protocol.track

import com.taptap.sdk.servicemanager.annotation.Service

@Service
class TapPayTechTrackImpl : ITapPayTechTrack {

    override fun setPaymentDurationEndType(reason: String, message: String) {
        TapPaymentTechnologyTrack.PaymentDuration.endType(reason, message)
    }

    override fun setPaymentDurationOpenUrlTime() {
        TapPaymentTechnologyTrack.PaymentDuration.openUrlTime()
    }

    override fun setPaymentDurationReturnUrlTime() {
        TapPaymentTechnologyTrack.PaymentDuration.returnUrlTime()
    }

    override fun confirmPurchaseRequestTime() {
        TapPaymentTechnologyTrack.PaymentDuration.confirmPurchaseRequestTime()
    }

    /**
     * Which Braintree screen the payment opened, sent as its own event.
     */
    override fun setBrainIntentType(type: String) {
        // Unlike the others it leaves PaymentDuration alone and sends at once with only the action
        // and intent type.
        PaymentTrackManager.traceTechnology(
            mapOf(
                "action" to "braintreeIntent",
                "intent_type" to type,
            )
        )
    }
}
