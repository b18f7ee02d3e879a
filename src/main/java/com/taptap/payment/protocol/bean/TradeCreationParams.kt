/*
 * Carries optional device data and return URL for creating a trade.
 */
package com.taptap.payment.protocol.bean

data class TradeCreationParams(
    val deviceData: String?,
    val returnUrl: String? // 回跳链接
)
