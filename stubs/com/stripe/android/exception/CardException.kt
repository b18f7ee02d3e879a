// Stand-in for Stripe Android's CardException (billing SDK, not rebuilt): a card declined by Stripe.
package com.stripe.android.exception

class CardException(message: String?, val code: String?, val declineCode: String?) : Exception(message)
