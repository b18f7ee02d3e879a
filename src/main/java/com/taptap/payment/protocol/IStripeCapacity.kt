/*
 * Both calls allow null: the method name may be null, and the card widget may be missing.
 */
package com.taptap.payment.protocol

import com.taptap.sdk.servicemanager.ServiceManager

/**
 * Stripe features the checkout UI uses without depending on the Stripe module.
 */
interface IStripeCapacity : ServiceManager.Service {

  fun isStripePaymentMethod(method: String?): Boolean

  fun getNewCreditCardWidget(): INewCreditCardWidget?
}
