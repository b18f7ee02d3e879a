// Stand-in for Stripe Android's API exceptions (billing SDK, not rebuilt).
package com.stripe.android.core.exception

class APIException(message: String?) : Exception(message)

class APIConnectionException(message: String?) : Exception(message)

class RateLimitException(message: String?) : Exception(message)
