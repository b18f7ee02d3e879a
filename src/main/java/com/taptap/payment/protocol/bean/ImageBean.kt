/*
 * Holds one image's URL variants, size, color and text fields as a record that
 * kotlinx.serialization can read and write as JSON.
 */
package com.taptap.payment.protocol.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent keys decode to null or zero, and properties without
 * SerialName use their Kotlin name as the JSON key.
 */
@Serializable
data class ImageBean(
    var url: String? = null,
    @SerialName("medium_url") var mediumUrl: String? = null,
    @SerialName("original_url") var originalUrl: String? = null,
    @SerialName("original_format") var mOriginFormat: String? = null,
    @SerialName("gif_url") var mGifUrl: String? = null,
    var width: Int = 0,
    var height: Int = 0,
    @SerialName("color") var textColor: String? = null,
    @SerialName("original_size") var originalSize: Int = 0,
    var colorMode: String? = null,
    var alt: String? = null,
    @SerialName("last_loaded_url") var lastLoadedUrl: String? = null,
)
