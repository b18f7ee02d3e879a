/*
 * Keeps a view-model-scoped stream of checkout results with no replay and one buffer slot that
 * drops the oldest, so tryEmit never fails and results sent with no collector are lost.
 */
package com.taptap.payment.checkout.page

import androidx.lifecycle.ViewModel
import com.taptap.payment.checkout.impl.CheckoutResult
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

internal class PaymentActivityViewModel : ViewModel() {

    var orientation: Int? = null

    private val _checkoutResultFlow =
        MutableSharedFlow<CheckoutResult>(
            replay = 0,
            extraBufferCapacity = 1,
            onBufferOverflow = BufferOverflow.DROP_OLDEST
        )

    val checkoutResultFlow: SharedFlow<CheckoutResult> = _checkoutResultFlow

    /**
     * Returns true even when no collector is active, so true does not confirm delivery.
     */
    fun sendCheckoutResult(paymentResult: CheckoutResult): Boolean =
        _checkoutResultFlow.tryEmit(paymentResult)
}
