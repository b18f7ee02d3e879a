/*
 * Holds a target web view name, a fixed method name, and the url wrapped as a JSON object with a
 * single url key.
 */
package zennezo.actions

import org.json.JSONObject

class ShouldHandleRequestMessage(
    val webViewName: String,
    url: String
) {
    val methodName = "ShouldZenneZoHandleRequest"
    val payload = JSONObject(mapOf("url" to url)).toString()
}
