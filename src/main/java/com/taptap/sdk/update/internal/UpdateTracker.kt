/*
 * Turns view and click events into business events of a TapUpdate openlog, adding session_id to
 * every property map.
 */
package com.taptap.sdk.update.internal

import com.taptap.sdk.common.services.OpenLogService
import com.taptap.sdk.kit.internal.extensions.generateSessionId
import com.taptap.sdk.servicemanager.ServiceManager

/**
 * Reports the force-update dialogs' views and clicks to the openlog, all under one session id.
 */
internal object UpdateTracker {

    /** One id per process; it also replaces {SID} in the update links. */
    val sessionId: String = generateSessionId()

    /**
     * When no OpenLogService is registered, getService returns null and the cast throws on the
     * first report.
     */
    private val openlog by lazy {
        (ServiceManager.getService(OpenLogService::class.java) as OpenLogService)
            .obtainOpenlog("TapUpdate", "4.10.9")
    }

    fun trackView(pageName: String) {
        report("view", mapOf("page_name" to pageName))
    }

    fun trackClick(pageName: String, clickName: String) {
        report("click", mapOf("page_name" to pageName, "click_name" to clickName))
    }

    private fun report(action: String, params: Map<String, String>) {
        // The added session_id overrides any caller key of the same name, because the right side
        // of plus wins.
        openlog.logBusiness(action, params + ("session_id" to sessionId))
    }
}
