/*
 * Declares the WeChat payment result interfaces and keeps one process-wide slot for the internal
 * listener; each set replaces the previous one and null clears it.
 */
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

var wechatResultCallback: WechatResultInternalCallback? = null
    private set

fun setWechatResultCallback(resultCallback: WechatResultInternalCallback?) {
    wechatResultCallback = resultCallback
}
