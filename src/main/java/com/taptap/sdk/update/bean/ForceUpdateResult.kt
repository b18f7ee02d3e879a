/*
 * Holds a decoded force-update response; defaults let absent JSON keys still build an object, and
 * updateSessionId fills the tracker's session id into its three links.
 */
package com.taptap.sdk.update.bean

import com.taptap.sdk.update.internal.UpdateTracker
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ForceUpdateResult(
    @SerialName("latest_info")
    val forceUpdateInfo: ForceUpdateInfo = ForceUpdateInfo(),
    @SerialName("app_id") val appId: Int = 0,
    @SerialName("update_uri") var updateUri: String = "",
    @SerialName("update_url") var updateUrl: String = "",
    @SerialName("developer_name") val developerName: String = "",
    val links: List<UpdateFuncLink> = ArrayList(),
    val download: UpdateDownloadInfo = UpdateDownloadInfo(),
    @SerialName("update_type") val updateType: Int = 0,
) {
    /**
     * Computed once at construction, so later changes to download do not refresh it.
     */
    val appInfo: String = "$developerName 版本号: ${download.versionName}"

    /**
     * 替换跳转链接中的 SessionId 字符串
     */
    fun updateSessionId() {
        val tempSessionId = UpdateTracker.sessionId
        // Case-insensitive, so "{sid}" matches too; every occurrence is replaced.
        updateUrl = updateUrl.replace("{SID}", tempSessionId, true)
        updateUri = updateUri.replace("{SID}", tempSessionId, true)
        // Changes the download object in place.
        download.url = download.url.replace("{SID}", tempSessionId, true)
    }
}
