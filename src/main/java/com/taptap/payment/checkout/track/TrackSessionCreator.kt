/*
 * Generates a new random UUID string on each call and keeps the latest one.
 */
package com.taptap.payment.checkout.track

import java.util.UUID

internal object TrackSessionCreator {

    private var sessionId: String = ""

    fun createSessionId(): String {
        sessionId = UUID.randomUUID().toString()
        return sessionId
    }
}
