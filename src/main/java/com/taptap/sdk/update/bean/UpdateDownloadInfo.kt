/*
 * Decodes a download link and version name; missing fields decode as empty strings.
 */
package com.taptap.sdk.update.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UpdateDownloadInfo(
    var url: String = "",
    @SerialName("version_name") val versionName: String = "",
)
