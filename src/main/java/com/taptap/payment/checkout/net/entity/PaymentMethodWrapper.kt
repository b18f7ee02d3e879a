/*
 * Wraps a payment method as a row; only selected is mutable.
 */
package com.taptap.payment.checkout.net.entity

import com.taptap.payment.protocol.bean.PaymentMethodBean

class PaymentMethodWrapper(
    val paymentMethod: PaymentMethodBean,
    val enabled: Boolean,
    var selected: Boolean = false,
) : PaymentItem
