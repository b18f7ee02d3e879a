/*
 * The status of one checkout purchase as a closed set, so a when over it can be exhaustive; the
 * end states carry the transaction and channel, and an error may lack a channel.
 */
package com.taptap.payment.checkout.net.entity

import com.taptap.payment.protocol.bean.PaymentMethodBean
import com.taptap.payment.protocol.bean.TapTapTransaction

sealed class PurchaseStatusEnum {
    object Init : PurchaseStatusEnum()

    object PurchaseProcessing : PurchaseStatusEnum()

    class PurchaseSucceed(val tapTapTransaction: TapTapTransaction, val channel: PaymentMethodBean) : PurchaseStatusEnum()

    class PurchaseError(val throwable: Throwable, val channel: PaymentMethodBean?) : PurchaseStatusEnum()

    /**
     * The payment failed with a transaction: the user is asked whether it was paid.
     */
    class PurchaseConfirming(val tapTapTransaction: TapTapTransaction, val channel: PaymentMethodBean) : PurchaseStatusEnum()
}
