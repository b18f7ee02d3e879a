/*
 * Holds one optional openlog and forwards each event map to it, using the map's action entry as
 * the event name.
 */
package com.taptap.payment.protocol.track

import com.taptap.sdk.kit.internal.openlog.ITapOpenlog

/**
 * Sends payment events to the openlog. Events before init, or without an openlog, are dropped.
 */
object PaymentTrackManager {

    private var openlog: ITapOpenlog? = null

    fun init(openlog: ITapOpenlog?) {
        this.openlog = openlog
    }

    fun traceBusiness(params: Map<String, String>) {
        // A map without action is logged under an empty name.
        openlog?.logBusiness(params["action"] ?: "", params)
    }

    fun traceTechnology(params: Map<String, String>) {
        openlog?.logTechnology(params["action"] ?: "", params)
    }
}
