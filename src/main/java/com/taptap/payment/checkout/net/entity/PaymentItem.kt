package com.taptap.payment.checkout.net.entity

/**
 * One row of the checkout list: product, offer, payment method or "view all".
 */
interface PaymentItem
