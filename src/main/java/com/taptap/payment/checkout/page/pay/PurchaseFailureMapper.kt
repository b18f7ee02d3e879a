package com.taptap.payment.checkout.page.pay

import com.taptap.payment.checkout.net.entity.PurchaseStatusEnum
import com.taptap.payment.protocol.bean.PaymentMethodBean
import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException

/**
 * Pure mapping; paymentMethod is carried into whichever status is returned.
 */
internal fun resolvePurchaseFailure(
    transaction: TapTapTransaction?,
    error: PaymentException,
    paymentMethod: PaymentMethodBean,
): PurchaseStatusEnum {
    // A non-cancel failure that already has a transaction goes to the
    // confirmation flow; everything else is reported as an error.
    if (error.code != ErrorCode.PAYMENT_CANCEL && transaction != null) {
        // A cancel is never confirmed even when a transaction exists, and a null transaction
        // always yields an error.
        return PurchaseStatusEnum.PurchaseConfirming(transaction, paymentMethod)
    }
    return PurchaseStatusEnum.PurchaseError(error, paymentMethod)
}
