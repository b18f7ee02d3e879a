/*
 * Implements OpenLogService by handing each caller a new logger bound to its module name and
 * version; both channels write one info line, with the properties in the map's toString form.
 */
package com.taptap.sdk.openlog.internal

import com.taptap.sdk.common.services.OpenLogService
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.openlog.ITapOpenlog
import com.taptap.sdk.servicemanager.annotation.Service

/**
 * The event logs of the modules. Their log server can't be had here, so each event goes to the
 * SDK's log (TapLogger, tag "TapOpenlog").
 */
@Service
class OpenLogServiceImpl : OpenLogService {

    /**
     * Each call makes a new object that captures name and version, so a line reads like
     * TapUpdate/4.10.9 business view {page_name=x, session_id=y}.
     */
    override fun obtainOpenlog(name: String, version: String): ITapOpenlog = object : ITapOpenlog {

        override fun logBusiness(action: String, properties: Map<String, String>) {
            TapLogger.logi(TAG, "$name/$version business $action $properties")
        }

        override fun logTechnology(action: String, properties: Map<String, String>) {
            TapLogger.logi(TAG, "$name/$version technology $action $properties")
        }
    }

    private companion object {
        const val TAG = "TapOpenlog"
    }
}
