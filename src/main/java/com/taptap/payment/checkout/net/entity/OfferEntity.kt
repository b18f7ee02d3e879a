package com.taptap.payment.checkout.net.entity

/**
 * offer is the discount rate in percent.
 */
class OfferEntity(val offer: Int) : PaymentItem
