/*
 * Every parameter is nullable, so an implementation has to cope with missing arguments. Only
 * launchBillingFlow answers at once with a TapPaymentResult; the others report solely through
 * their listener.
 */
package com.taptap.payment.iap.api

import android.app.Activity
import com.taptap.payment.protocol.bean.TapPaymentResult

/**
 * The in-app purchase calls that [TapTapIAP] hands to its implementation.
 */
interface ITapIAP {
    fun queryProductDetailsAsync(
        params: QueryProductDetailsParams?,
        clientId: String?,
        listener: ProductDetailsResponseListener?
    )

    fun queryUnfinishedPurchaseAsync(clientId: String?, listener: PurchasesResponseListener?)

    fun launchBillingFlow(
        activity: Activity?,
        params: BillingFlowParams?,
        listener: PurchaseUpdatedListener?
    ): TapPaymentResult

    fun finishPurchaseAsync(params: FinishPurchaseParams?, listener: FinishPurchaseResponseListener?)
}
