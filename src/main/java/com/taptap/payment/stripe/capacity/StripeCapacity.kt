/*
 * Provides the Stripe side of the payment protocol: it recognises the "stripe" method name and
 * hands out a card-entry widget built on Stripe's CardMultilineWidget. The widget object remembers
 * the view it last created, so getView must run first; before that, setCardValidCallback drops the
 * callback, validateAllFields returns false and creditCardParams is null.
 */
package com.taptap.payment.stripe.capacity

import android.content.Context
import android.view.View
import com.stripe.android.view.CardMultilineWidget
import com.stripe.android.view.CardValidCallback
import com.taptap.payment.protocol.INewCreditCardWidget
import com.taptap.payment.protocol.IStripeCapacity
import com.taptap.sdk.servicemanager.annotation.Service

@Service
class StripeCapacity : IStripeCapacity {

    override fun isStripePaymentMethod(method: String?): Boolean {
        return "stripe" == method
    }

    override fun getNewCreditCardWidget(): INewCreditCardWidget? {
        return object : INewCreditCardWidget {
            /**
             * Holds the most recently built widget; each getView call replaces it, so the other
             * members act on the latest view only.
             */
            var view: CardMultilineWidget? = null
            override val creditCardParams: Any?
                get() = view?.cardParams

            override fun getView(context: Context): View {
                val cardMultilineWidget = CardMultilineWidget(context)
                cardMultilineWidget.setShouldShowPostalCode(false)
                view = cardMultilineWidget
                return cardMultilineWidget
            }

            override fun setCardValidCallback(callback: (Boolean) -> Unit) {
                // Only the overall validity flag is passed on; the set of field identifiers Stripe
                // reports is discarded.
                view?.setCardValidCallback { isValid: Boolean, _: Set<CardValidCallback.Fields> ->
                    callback(isValid)
                }
            }

            override fun validateAllFields(): Boolean {
                return view?.validateAllFields() ?: false
            }
        }
    }
}
