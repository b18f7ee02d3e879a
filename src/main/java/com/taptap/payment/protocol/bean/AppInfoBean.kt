/*
 * Serializable app record holding an id, a title, title labels and an icon.
 */
package com.taptap.payment.protocol.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so input that lacks any key still decodes; a missing icon becomes
 * ImageBean().
 */
@Serializable
data class AppInfoBean(
    var id: Long? = null,
    var title: String? = null,
    @SerialName("title_labels")
    var titleLabels: List<String>? = null,
    var icon: ImageBean = ImageBean()
)
