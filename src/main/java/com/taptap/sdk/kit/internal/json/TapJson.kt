/*
 * Holds the one shared Json instance and reified decode helpers, so every decode of server or
 * engine JSON uses the same lenient settings.
 */
package com.taptap.sdk.kit.internal.json

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.serializer

/**
 * The one Json setting of the SDK: unknown keys from the server are skipped and default values
 * are written out, so request bodies and engine answers carry every field.
 */
object TapJson {

    val json: Json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /**
     * The serializer for T is looked up in the module, so contextual serializers registered there
     * apply; a missing field that has no default throws.
     */
    inline fun <reified T> decodeFromJsonElement(element: JsonElement): T =
        json.decodeFromJsonElement(json.serializersModule.serializer(), element)

    inline fun <reified T> decodeFromString(string: String): T =
        json.decodeFromString(json.serializersModule.serializer(), string)
}
