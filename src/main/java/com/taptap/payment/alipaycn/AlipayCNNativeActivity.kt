/*
 * Runs one app-pay order through the Alipay SDK's `PayTask` and reports the outcome to
 * `alipayCNResultCallback` before finishing. `onCreate` reads the order string from the intent,
 * and `pay()` runs the blocking SDK call off the main thread. The returned `resultStatus` is
 * mapped to a `PaymentException`, or to null for statuses treated as no error. A lifecycle
 * listener also reports null when the app returns to the foreground and no SDK result has arrived
 * within 1.5 seconds. The `shouldExecuteForeground` flag is the state shared by these two paths.
 */
package com.taptap.payment.alipaycn

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.alipay.sdk.app.PayTask
import com.taptap.payment.protocol.R as PaymentBaseR
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.payment.protocol.track.ITapPayTechTrack
import com.taptap.sdk.base.utils.lifecycle.TapActivityLifecycleCallbacks
import com.taptap.sdk.base.utils.lifecycle.TapActivityLifecycleTracker
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.utils.localize.TapLocalizeUtil
import com.taptap.sdk.servicemanager.ServiceManager
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AlipayCNNativeActivity : Activity() {

    /**
     * Resolved lazily through `ServiceManager` on first use. Every call site uses `?.`.
     */
    private val techTrack: ITapPayTechTrack? by lazy {
        ServiceManager.getService(ITapPayTechTrack::class.java) as ITapPayTechTrack
    }
    /**
     * Starts true and is cleared as soon as `payV2` returns or throws. The delayed foreground
     * check reports only while it is still true.
     */
    internal val shouldExecuteForeground = AtomicBoolean(true)

    /**
     * Runs the delayed foreground check. Cancelling it in `onDestroy` drops a check still waiting
     * in its delay.
     */
    private val callbackScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Main dispatcher, so result handling and `finish()` after `payV2` run on the main thread.
     * Only the SDK call itself switches to IO.
     */
    private val payScope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    internal var orderInfoStr = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered before `pay()` starts, so foreground transitions during the SDK flow are
        // observed.
        TapActivityLifecycleTracker.registerActivityLifecycleCallbacks(lifecycleCallbacks)
        // A missing extra becomes an empty order string, which is still passed to the SDK.
        orderInfoStr = intent.getStringExtra(EXTRA_APP_PAY_ORDER_INFO).orEmpty()
        pay()
    }

    private fun pay() {
        val alipay = PayTask(this)
        // Together with `setPaymentDurationReturnUrlTime` in both outcomes, this brackets the SDK
        // call for duration tracking.
        techTrack?.setPaymentDurationOpenUrlTime()
        payScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    alipay.payV2(orderInfoStr, true)
                }
            }.onSuccess {
                shouldExecuteForeground.set(false)
                techTrack?.setPaymentDurationReturnUrlTime()
                // The result is a map. A missing "resultStatus" key gives null, which falls to the
                // `else` branch, so it is reported as `PAYMENT_FAILED`.
                handlePayResult(it["resultStatus"], it["memo"])
            }.onFailure {
                shouldExecuteForeground.set(false)
                techTrack?.setPaymentDurationReturnUrlTime()
                techTrack?.setPaymentDurationEndType("alipay_cn_pay_throw_error", it.message.orEmpty())
                // The thrown message is preferred, and the generic failed text is used only when
                // the message is null.
                returnResult(PaymentException(ErrorCode.PAYMENT_FAILED, it.message ?: getString(PaymentBaseR.string.page_purchase_on_payment_failed)))
            }
        }
    }

    //“6001” 用户中途取消
    //“6002” 网络连接出错
    //“6004”、“8000”、“9000” 不返回错误
    //其它状态值则为支付失败
    internal fun handlePayResult(resultStatus: String?, memo: String?) {
        TapLogger.logd(TAG, "alipaycn result code: $resultStatus, msg:$memo")
        // For example, "6001" becomes `PAYMENT_CANCEL` and "6002" becomes `NETWORK_ERROR`. "6004",
        // "8000" and "9000" give null, so the caller sees no error. Any other status, including
        // null, becomes `PAYMENT_FAILED` with `memo` as its message when present.
        val exception = when (resultStatus) {
            "6002" -> {
                techTrack?.setPaymentDurationEndType("alipay_cn_pay_failed", memo ?: "")
                PaymentException(ErrorCode.NETWORK_ERROR, getString(PaymentBaseR.string.page_purchase_on_network_error))
            }

            "6004", "9000", "8000" -> {
                null
            }

            "6001" -> {
                techTrack?.setPaymentDurationEndType("alipay_cn_pay_cancel", memo ?: "")
                PaymentException(ErrorCode.PAYMENT_CANCEL, getString(PaymentBaseR.string.page_purchase_on_payment_canceled))
            }

            else -> {
                techTrack?.setPaymentDurationEndType("alipay_cn_pay_failed", memo ?: "")
                PaymentException(ErrorCode.PAYMENT_FAILED, memo ?: getString(PaymentBaseR.string.page_purchase_on_payment_failed))
            }
        }

        returnResult(exception)
    }

    /**
     * Both the pay path and the foreground check end here. The callback is optional, and the
     * activity finishes either way.
     */
    internal fun returnResult(error: Throwable?) {
        alipayCNResultCallback?.onResult(error)
        finish()
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(
            TapLocalizeUtil.wrapperContext(
                newBase,
            ),
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        TapActivityLifecycleTracker.unregisterActivityLifecycleCallbacks(lifecycleCallbacks)
        // Only `callbackScope` is cancelled here, ending any pending foreground report.
        callbackScope.cancel()
    }

    /**
     * Every override except `onForeground` only delegates to the interface default.
     */
    private val lifecycleCallbacks = object : TapActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            super.onActivityCreated(activity, savedInstanceState)
        }

        override fun onActivityStarted(activity: Activity) {
            super.onActivityStarted(activity)
        }

        override fun onActivityResumed(activity: Activity) {
            super.onActivityResumed(activity)
        }

        override fun onActivityPaused(activity: Activity) {
            super.onActivityPaused(activity)
        }

        override fun onActivityStopped(activity: Activity) {
            super.onActivityStopped(activity)
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
            super.onActivitySaveInstanceState(activity, outState)
        }

        override fun onActivityDestroyed(activity: Activity) {
            super.onActivityDestroyed(activity)
        }

        override fun onBackground(context: Context) {
            super.onBackground(context)
        }

        override fun onForeground(context: Context) {
            super.onForeground(context)
            callbackScope.launch {
                // The 1500 ms window lets a late SDK result clear the flag first. If `payV2`
                // returns one second after foregrounding, the check finds false and reports
                // nothing.
                delay(1500)
                if (shouldExecuteForeground.get()) {
                    // Null is passed, which the caller receives as a result with no error.
                    returnResult(null)
                }
            }
        }
    }

    companion object {
        private const val TAG = "AlipayCNNativeActivityLog"
        /**
         * Intent extra key under which the launcher supplies the order string passed to `payV2`.
         */
        const val EXTRA_APP_PAY_ORDER_INFO = "order_app_pay_order_info"
    }
}
