/*
 * Defines the two event channels a module logs to; each event is an action name with string-only
 * properties.
 */
package com.taptap.sdk.kit.internal.openlog

/**
 * A module's event log (obtained from OpenLogService.obtainOpenlog): business events (what the
 * player did) and technology events (how the SDK did it).
 */
interface ITapOpenlog {

    fun logBusiness(action: String, properties: Map<String, String>)

    fun logTechnology(action: String, properties: Map<String, String>)
}
