/*
 * Holds a global log switch, off by default, and resolves the web URL on each call.
 */
package com.taptap.payment.protocol.config

import com.taptap.sdk.kit.internal.extensions.getBaseUrl

object TapPaymentConfig {

    var enableLog: Boolean = false

    /**
     * Payment web pages are served from the same host as the SDK's API.
     */
    fun getWebUrl(): String = getBaseUrl()
}
