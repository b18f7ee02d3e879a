/*
 * Reports a checkout outcome as a TapPaymentResult, holding a response code and optional debug
 * message, with its transaction.
 */
package com.taptap.payment.checkout.api

import com.taptap.payment.protocol.bean.TapPaymentResult
import com.taptap.payment.protocol.bean.TapTapTransaction

interface TapCheckResultCallback {
    /**
     * orderBean is the paid transaction on OK, null otherwise.
     */
    fun onCheckResultUpdated(result: TapPaymentResult, orderBean: TapTapTransaction?)
}
