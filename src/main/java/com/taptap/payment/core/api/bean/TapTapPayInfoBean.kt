package com.taptap.payment.core.api.bean

import android.app.Activity
import com.taptap.payment.protocol.bean.PaymentBusinessType
import com.taptap.payment.protocol.bean.PaymentMethodBean
import com.taptap.payment.protocol.bean.TapTapPriceBean

/**
 * 支付所需数据
 */
data class TapTapPayInfoBean(
    // 启动 Activity
    val activity: Activity,

    // Tap Merchant ID
    val merchantId: String? = null,

    // 订单号
    val referenceOrderId: String,

    // 业务场景
    val type: PaymentBusinessType,

    // 支付方式标识符
    val method: String,

    // 支付方式类型
    val methodType: PaymentMethodBean.Type,

    // 支付方式二级标识符
    val methodHash: String?,

    // 支付方式二级标识数据
    val methodParams: Any?,

    // 价格实体信息
    val price: TapTapPriceBean,

    // 说明信息
    val description: String?,

    // 额外数据
    val extra: String?,
)
