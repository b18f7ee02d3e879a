/*
 * The time setters take no arguments, so each stamps the moment it is called; the end type takes a
 * reason and message.
 */
package com.taptap.payment.protocol.track

import com.taptap.sdk.servicemanager.ServiceManager

/**
 * Payment duration tracking for provider modules.
 */
interface ITapPayTechTrack : ServiceManager.Service {

    fun setPaymentDurationEndType(reason: String, message: String)

    fun setPaymentDurationOpenUrlTime()

    fun setPaymentDurationReturnUrlTime()

    fun confirmPurchaseRequestTime()

    fun setBrainIntentType(type: String)
}
