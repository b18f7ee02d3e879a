package com.taptap.payment.protocol.utils

import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.serializer
import kotlinx.serialization.json.JsonElement

internal object TapJsonUtils {
    @OptIn(ExperimentalSerializationApi::class)
    inline fun <reified T> decodeFromJsonElement(element: JsonElement?): T? {
        return if (element != null) {
            try {
                // Looked up in TapJson's module so its registered serializers apply.
                val serializer: KSerializer<T> = TapJson.json.serializersModule.serializer<T>()
                TapJson.json.decodeFromJsonElement(serializer, element)
            } catch (e: Exception) {
                TapLogger.loge("TapJson", throwable = e)
                null
            }
        } else {
            null
        }
    }
}
