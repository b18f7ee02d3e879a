@file:JvmName("PaymentCoroutineScopeKt")

package com.taptap.payment.core.utils

/**
 * 协程作用域
 */
internal lateinit var paymentScope: PaymentCoroutineScope
