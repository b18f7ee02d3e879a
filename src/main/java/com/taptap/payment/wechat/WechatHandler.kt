/*
 * Relays WeChat payment responses to one registered callback, and identifies payments started by
 * this SDK through a fixed extData marker.
 */
package com.taptap.payment.wechat

import com.tencent.mm.opensdk.modelbase.BaseResp

/**
 * 将微信支付结果转发给已注册的回调
 */
object WechatHandler {

    /**
     * Holds one callback at a time: register replaces any earlier one, and sendPayResult does
     * nothing while none is registered.
     */
    private var callback: WechatPayResultCallback? = null

    fun register(callback: WechatPayResultCallback) {
        this.callback = callback
    }

    fun sendPayResult(resp: BaseResp?) {
        callback?.onResponse(resp)
    }

    fun unRegister() {
        callback = null
    }

    fun isPaymentWechatPay(extData: String): Boolean {
        return WECHAT_EXT_DATA == extData
    }

    /**
     * 标识符，isPaymentWechatPay 通过比较 extData 与此值判断是否为本 SDK 发起的支付
     */
    const val WECHAT_EXT_DATA = "taptap_payment_wechat_pay_ext_data"
}
