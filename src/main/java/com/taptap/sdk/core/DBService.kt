/*
 * Service interface for recording purchases to analytics; each event carries both order ids, a
 * decimal amount and optional currency and extra text.
 */
package com.taptap.sdk.core

import com.taptap.sdk.servicemanager.ServiceManager

/**
 * Records purchase events for the host's analytics, when a module provides it.
 */
interface DBService : ServiceManager.Service {
    fun trackPaymentPurchase(event: TapTapPurchasedEvent)
}

/**
 * amount is in the currency's units (1.99), source names who made the sale.
 */
data class TapTapPurchasedEvent(
    val transactionId: String,
    val referenceOrderId: String,
    val amount: Double,
    val currency: String?,
    val source: String,
    val extra: String?,
)
