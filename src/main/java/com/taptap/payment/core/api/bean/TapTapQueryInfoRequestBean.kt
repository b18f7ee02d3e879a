package com.taptap.payment.core.api.bean

import com.taptap.payment.protocol.bean.PaymentMethodBean
import com.taptap.payment.protocol.bean.TradeCreationParams

/**
 * 查询状态数据
 */
data class TapTapQueryInfoRequestBean(
    // 交易号
    val transactionId: String,

    // 支付方式标识符
    val method: String? = null,

    // 支付方式类型
    val methodType: PaymentMethodBean.Type? = null,

    // 支付方式二级标识符
    val methodHash: String? = null,

    // 支付方式二级标识数据
    val methodParams: Any? = null,

    // 支付所需数据
    var tradePaymentParams: TradeCreationParams? = null
)
