/*
 * Runs one WeChat Pay request inside an activity. onCreate reads the signed order fields from the
 * intent extras, registers a result callback with WechatHandler, then sends a PayReq through the
 * WeChat SDK unless the activity is being restored. WeChat's answer arrives through onNewIntent
 * and onResp, which pass it to WechatHandler and on to that callback. A foreground listener
 * reports a null result 1500 ms after the app returns to the foreground, unless a WeChat response
 * has cleared shouldExecuteForeground first. Outcomes go through returnResult, which notifies
 * wechatResultCallback and finishes; only the cancel in onDestroy bypasses it.
 */
package com.taptap.payment.wechat

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.payment.protocol.track.ITapPayTechTrack
import com.taptap.sdk.base.utils.lifecycle.TapActivityLifecycleCallbacks
import com.taptap.sdk.base.utils.lifecycle.TapActivityLifecycleTracker
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.utils.localize.TapLocalizeUtil
import com.taptap.sdk.servicemanager.ServiceManager
import com.taptap.sdk.servicemanager.utils.ServiceManagerComponent
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class WechatPayActivity : Activity(), IWXAPIEventHandler {

    private var appId: String? = null
    private var partnerId: String? = null
    private var prepayId: String? = null
    private var nonceStr: String? = null
    private var timestamp: String? = null
    private var packageValue: String? = null
    private var sign: String? = null

    private var needAuthCode: Boolean = false

    /**
     * Starts true; the result callback clears it, so the delayed foreground check cannot report a
     * second, null result after WeChat has answered.
     */
    private val shouldExecuteForeground = AtomicBoolean(true)

    /**
     * Set only by returnResult; onDestroy reads it to decide whether a cancel still has to be
     * reported.
     */
    private var resultReturned: Boolean = false

    private var method: String? = null
    private var transactionId: String? = null

    /**
     * Built on first use with whatever appId holds at that moment, so it must not be touched
     * before onCreate or onRestoreInstanceState has set appId. It is accessed without
     * synchronisation, and every shown use runs on the main thread.
     */
    private val wxApi: IWXAPI by lazy(LazyThreadSafetyMode.NONE) {
        WXAPIFactory.createWXAPI(TapTapKit.context, appId, true).apply {
            registerApp(appId)
        }
    }

    /**
     * A SupervisorJob keeps one failing launch from cancelling the others. Cancelling it in
     * onDestroy also drops a foreground delay that is still waiting.
     */
    private val job: CompletableJob = SupervisorJob()
    private val scope = CoroutineScope(Dispatchers.Main + job)

    companion object {
        private const val TAG = "WechatActivity"
    }

    init {
        // Referencing the object forces its initialisation before techTrack looks up a service
        // through ServiceManager.
        ServiceManagerComponent
    }

    private val techTrack: ITapPayTechTrack? by lazy {
        ServiceManager.getService(ITapPayTechTrack::class.java)
    }

    public override fun attachBaseContext(newBase: Context) {
        // Every resource lookup in this activity goes through the localised context returned by
        // TapLocalizeUtil.
        super.attachBaseContext(TapLocalizeUtil.wrapperContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered before the request is sent, so the return from WeChat to the foreground is
        // observed.
        TapActivityLifecycleTracker.registerActivityLifecycleCallbacks(lifecycleCallbacks)
        appId = intent.getStringExtra("wechat_app_id")
        partnerId = intent.getStringExtra("wechat_partner_id")
        prepayId = intent.getStringExtra("wechat_prepay_id")
        nonceStr = intent.getStringExtra("wechat_nonce_str")
        timestamp = intent.getStringExtra("wechat_timestamp")
        packageValue = intent.getStringExtra("wechat_package")
        sign = intent.getStringExtra("wechat_sign")
        // Registered before processPayment, so a fast response cannot arrive with no callback in
        // place.
        initPayResultCallback()
        // Recreated from saved state, the request has already gone out; WeChat's answer still comes here.
        if (savedInstanceState == null) processPayment()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters the result callback and stops pending coroutines, so nothing from this
        // instance runs after destruction.
        WechatHandler.unRegister()
        job.cancel()
        TapActivityLifecycleTracker.unregisterActivityLifecycleCallbacks(lifecycleCallbacks)
        // Closed before any result, e.g. by back during that delay: the payment ends as cancelled.
        if (isFinishing && !resultReturned) {
            wechatResultCallback?.onResult(PaymentException(ErrorCode.PAYMENT_CANCEL, "Wechat pay closed"))
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setIntent(intent)
        intent?.let {
            // handleIntent parses WeChat's returned intent and calls onReq or onResp on this
            // activity.
            wxApi.handleIntent(it, this)
        }
    }

    private val lifecycleCallbacks = object : TapActivityLifecycleCallbacks {
        override fun onForeground(context: Context) {
            super.onForeground(context)
            scope.launch {
                // Give a pending WeChat pay result time to arrive before treating the return to foreground as finished.
                delay(1500)
                withContext(Dispatchers.Main) {
                    // For example, if the user comes back from WeChat and no onResponse arrives
                    // within 1500 ms, the flag is still true and success is reported with a null
                    // error.
                    if (shouldExecuteForeground.get()) {
                        returnResult(null)
                    }
                }
            }
        }
    }

    private fun isWXInstalled() = wxApi.isWXAppInstalled

    private fun initPayResultCallback() {
        WechatHandler.register(object : WechatPayResultCallback {
            override fun onResponse(resp: BaseResp?) {
                shouldExecuteForeground.set(false)
                Log.d(TAG, "onResp errCode:${resp?.errCode}, errStr:${resp?.errStr}")
                val payResponse = resp as? PayResp
                // Responses that fail this extData check are ignored. Because the flag was already
                // cleared, the activity then stays open until it is closed and onDestroy reports a
                // cancel.
                if (WechatHandler.isPaymentWechatPay(payResponse?.extData.orEmpty())) {
                    val prepayId = payResponse?.prepayId.orEmpty()
                    // Success needs both conditions. An ERR_OK response that carries a different
                    // prepayId is reported as PAYMENT_FAILED with WeChat's errStr.
                    if (resp?.errCode == BaseResp.ErrCode.ERR_OK
                        && prepayId == this@WechatPayActivity.prepayId
                    ) {
                        returnResult(null)
                    } else {
                        techTrack?.setPaymentDurationEndType(
                            "provider_error",
                            resp?.errStr.orEmpty()
                        )
                        returnResult(PaymentException(ErrorCode.PAYMENT_FAILED, resp?.errStr.orEmpty()))
                    }
                }
            }
        })
    }

    private fun processPayment() {
        // Without WeChat installed, no request is sent and the activity ends at once with
        // PAYMENT_WECHAT_NOT_INSTALLED.
        if (!isWXInstalled()) {
            techTrack?.setPaymentDurationEndType(
                "provider_error",
                "Wechat is not installed"
            )
            returnResult(
                PaymentException(
                    ErrorCode.PAYMENT_WECHAT_NOT_INSTALLED,
                    "Wechat is not installed"
                )
            )
        } else {
            techTrack?.setPaymentDurationOpenUrlTime()
            val req = PayReq()
            req.appId = appId
            req.partnerId = partnerId
            req.prepayId = prepayId
            req.nonceStr = nonceStr
            req.timeStamp = timestamp
            req.packageValue = packageValue
            req.sign = sign
            // This marker is returned in the response's extData, and onResponse passes it to
            // WechatHandler.isPaymentWechatPay.
            req.extData = "taptap_payment_wechat_pay_ext_data"
            // Any exception from sendReq is caught here and ends the payment as PAYMENT_FAILED
            // with the exception message.
            scope.launch {
                try {
                    wxApi.sendReq(req)
                } catch (e: Exception) {
                    Log.e(TAG, "processPayment error: $e")
                    techTrack?.setPaymentDurationEndType(
                        "provider_error",
                        e.message.orEmpty()
                    )
                    returnResult(
                        PaymentException(
                            ErrorCode.PAYMENT_FAILED,
                            e.message.orEmpty()
                        )
                    )
                }
            }
        }
    }

    override fun onReq(req: BaseReq?) {
        Log.d(TAG, "onReq type:${req?.type}, openId:${req?.openId}, transaction:${req?.transaction}")
    }

    override fun onResp(resp: BaseResp?) {
        Log.d(TAG, "onResp errCode:${resp?.errCode}, errStr:${resp?.errStr}")
        // The activity does not judge the response itself; the callback registered in
        // initPayResultCallback does that once WechatHandler delivers it.
        WechatHandler.sendPayResult(resp)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("transaction", transactionId)
        outState.putString("wechat_app_id", appId)
        outState.putString("wechat_partner_id", partnerId)
        outState.putString("wechat_prepay_id", prepayId)
        outState.putString("wechat_nonce_str", nonceStr)
        outState.putString("wechat_timestamp", timestamp)
        outState.putString("wechat_package", packageValue)
        outState.putString("wechat_sign", sign)
        super.onSaveInstanceState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // This runs after onCreate and overwrites the intent values with the saved ones.
        // processPayment is skipped in this case, so the saved prepayId is what the response is
        // matched against.
        appId = savedInstanceState.getString("wechat_app_id")
        partnerId = savedInstanceState.getString("wechat_partner_id")
        prepayId = savedInstanceState.getString("wechat_prepay_id")
        nonceStr = savedInstanceState.getString("wechat_nonce_str")
        timestamp = savedInstanceState.getString("wechat_timestamp")
        packageValue = savedInstanceState.getString("wechat_package")
        sign = savedInstanceState.getString("wechat_sign")
    }

    /**
     * A null result means success. Marking resultReturned before finish() stops onDestroy from
     * adding a cancel on top of this result.
     */
    internal fun returnResult(result: Throwable?) {
        resultReturned = true
        wechatResultCallback?.onResult(result)
        finish()
    }
}
