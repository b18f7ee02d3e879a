/*
 * Holds the data for a checkout payment and converts it into the general TapTapPayInfoBean that
 * pay consumes.
 */
package com.taptap.payment.core.api.bean

import android.app.Activity
import com.taptap.payment.protocol.bean.PaymentBusinessType
import com.taptap.payment.protocol.bean.PaymentMethodBean
import com.taptap.payment.protocol.bean.TapTapPriceBean

/**
 * 结算支付所需数据
 */
data class TapTapCheckoutInfoBean(
    // 启动 Activity
    val activity: Activity,

    // Tap Merchant ID
    val merchantId: String? = null,

    // 订单号
    val referenceOrderId: String,

    // 业务场景
    val type: PaymentBusinessType,

    // 支付渠道
    val method: String,

    // 价格实体信息
    val price: TapTapPriceBean,

    // 说明信息
    val description: String?,

    // 额外数据
    val extra: String?,
) {
    /**
     * 转化为 PayInfo
     */
    fun toPayInfo(): TapTapPayInfoBean {
        // Arguments are positional except the three method fields, so they must stay in
        // TapTapPayInfoBean's constructor order. methodType is fixed to CHECKOUT_PAYMENT, and
        // methodHash and methodParams are left null.
        return TapTapPayInfoBean(
            activity,
            merchantId,
            referenceOrderId,
            type,
            method,
            methodType = PaymentMethodBean.Type.CHECKOUT_PAYMENT,
            methodHash = null,
            methodParams = null,
            price,
            description,
            extra
        )
    }
}
