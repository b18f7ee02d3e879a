/*
 * Decodes a JSON element into a reified type using the shared TapJson configuration.
 */
package com.taptap.payment.protocol.utils

import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.decodeFromJsonElement

internal object TapJsonUtils {
    @OptIn(ExperimentalSerializationApi::class)
    inline fun <reified T> decodeFromJsonElement(element: JsonElement?): T? {
        return if (element != null) {
            try {
                TapJson.json.decodeFromJsonElement<T>(element)
            } catch (e: Exception) {
                TapLogger.loge("TapJson", throwable = e)
                null
            }
        } else {
            null
        }
    }
}
