/*
 * Flattens a tracking event into a string map. action is always included, each nullable field is
 * included only when non-null, and JSON objects are stored as their serialized text.
 */
package com.taptap.payment.checkout.track

import org.json.JSONObject

data class EventTrackingData(
    val action: String,
    val page: String? = null,
    val objectType: String? = null,
    val args: JSONObject? = null,
    val ctx: JSONObject? = null,
    val extra: JSONObject? = null
) {
    /**
     * Absent fields are left out instead of sent empty. For example, EventTrackingData("pay")
     * gives a one-entry map, {action=pay}.
     */
    fun toMap(): Map<String, String> {
        val map = mutableMapOf<String, String>()
        map["action"] = action
        if (page != null) {
            map["page"] = page
        }
        if (objectType != null) {
            map["object_type"] = objectType
        }
        if (args != null) {
            map["args"] = args.toString()
        }
        if (ctx != null) {
            map["ctx"] = ctx.toString()
        }
        if (extra != null) {
            map["extra"] = extra.toString()
        }
        return map
    }
}
