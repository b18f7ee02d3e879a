package com.taptap.payment.core.net.bean

import com.taptap.payment.core.api.bean.TapTapPayInfoBean
import com.taptap.payment.protocol.bean.PaymentBusinessType
import com.taptap.payment.protocol.bean.TapTapPriceBean
import com.taptap.payment.protocol.bean.TradeCreationParams

/**
 * 创建交易请求参数
 *
 * 包含 PayInfo 提供的基础参数和由 [TradeCreationParams] 扩展的环境参数。
 *
 * @property merchantId 商户 ID
 * @property referenceOrderId 商户订单编号
 * @property type 业务类型
 * @property method 支付方式标识
 * @property methodType 支付方式类型
 * @property methodHash 支付方式参数哈希
 * @property price 价格信息
 * @property deviceData 设备信息
 * @property paramsReturnUrl 支付完成后跳转地址
 * @property description 交易描述
 * @property extra 扩展字段
 */
data class CreateTradeRequestBean(
    val merchantId: String?,
    val referenceOrderId: String,
    val type: PaymentBusinessType,
    val method: String,
    val methodType: String,
    val methodHash: String? = null,
    val price: TapTapPriceBean,
    val deviceData: String? = null,
    val description: String? = null,
    val extra: String? = null,
    val paramsReturnUrl: String? = null
) {
    /**
     * 从 PayInfo 和调用参数创建请求体
     */
    constructor(
        payInfo: TapTapPayInfoBean,
        createParams: TradeCreationParams
    ) : this(
        merchantId = payInfo.merchantId,
        referenceOrderId = payInfo.referenceOrderId,
        type = payInfo.type,
        method = payInfo.method,
        methodType = payInfo.methodType.name,
        methodHash = payInfo.methodHash,
        price = payInfo.price,
        deviceData = createParams.deviceData,
        description = payInfo.description,
        extra = payInfo.extra,
        paramsReturnUrl = createParams.returnUrl
    )
}
