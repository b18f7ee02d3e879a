/*
 * Keeps one shared coroutine scope: init must run before paymentScope is read, since reading the
 * lateinit variable earlier throws, and close cancels the job held in the scope's context.
 */
@file:JvmName("PaymentCoroutineScopeKt")

package com.taptap.payment.core.utils

import java.io.Closeable
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

class PaymentCoroutineScope(
    val context: CoroutineContext,
) : Closeable, CoroutineScope {
    override val coroutineContext: CoroutineContext

    init {
        coroutineContext = context
    }

    override fun close() {
        coroutineContext.cancel()
    }

    companion object {
        fun init() {
            // SupervisorJob stops one failing child coroutine from cancelling its siblings.
            paymentScope = PaymentCoroutineScope(Dispatchers.IO + SupervisorJob())
        }
    }
}

/**
 * 协程作用域
 */
internal lateinit var paymentScope: PaymentCoroutineScope
