package com.taptap.payment.wechat

import com.tencent.mm.opensdk.modelbase.BaseResp

/**
 * WechatPayActivity's result for WechatPayment: null when WeChat did not fail, else the failure.
 */
interface WechatResultInternalCallback {
    fun onResult(e: Throwable?)
}

/**
 * WeChat's answer to a request, handed on by WechatHandler.
 */
interface WechatPayResultCallback {
    fun onResponse(resp: BaseResp?)
}

private var callback: WechatResultInternalCallback? = null

val wechatResultCallback: WechatResultInternalCallback?
    get() = callback

fun setWechatResultCallback(resultCallback: WechatResultInternalCallback?) {
    callback = resultCallback
}
