package com.taptap.payment.core.api

import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.error.PaymentException

/**
 * Callbacks of one payment, posted on the main thread.
 */
interface TapTapPaymentListener {

    /** The trade was created on the server. */
    fun onCreated(transaction: TapTapTransaction)

    /** The provider's payment flow starts. */
    fun onProcess(transaction: TapTapTransaction)

    /** The server confirmed the transaction as paid. */
    fun onSuccess(transaction: TapTapTransaction)

    /** The payment ended without being paid; transaction is null when none was reached. */
    fun onFailure(transaction: TapTapTransaction?, e: PaymentException)
}
