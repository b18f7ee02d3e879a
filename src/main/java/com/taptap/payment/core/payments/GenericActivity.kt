/*
 * Runs a payment that happens in the browser and reports how it ended. onCreate reads the order
 * parameters from the launching intent. The first onResume calls processPayment, which opens the
 * "url" extra in a browser and removes it. When the app comes back to the foreground, the
 * lifecycle callback waits one second and calls processPayment again. By then the URL is gone, so
 * the call goes on to checkout or auth-code confirmation. Every outcome goes through returnResult,
 * which calls the callback from getGenericResultCallback and finishes the activity.
 */
package com.taptap.payment.core.payments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.taptap.payment.core.R
import com.taptap.payment.core.net.impl.PaymentNetProxy
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.payment.protocol.track.TapPaymentTechnologyTrack
import com.taptap.sdk.base.utils.lifecycle.TapActivityLifecycleCallbacks
import com.taptap.sdk.base.utils.lifecycle.TapActivityLifecycleTracker
import com.taptap.sdk.kit.internal.utils.localize.TapLocalizeUtil
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class GenericActivity : Activity() {
    private var orderId: String? = null
    private var method: String? = null
    private var needAuthCode = false
    /**
     * Names the query parameter that holds the auth code in the returned URI, and stays "authCode"
     * unless the intent says otherwise.
     */
    private var authKey = "authCode"
    /**
     * Limits onResume to starting the flow once; every later pass comes from the foreground
     * callback.
     */
    private var paymentStarted = false

    private val job = SupervisorJob()
    /**
     * Runs coroutines on the main thread, and with a SupervisorJob a failing child does not cancel
     * the others. onDestroy cancels the job, which drops pending delays and requests.
     */
    private val scope = CoroutineScope(Dispatchers.Main + job)

    /**
     * Set to false on background and to true on foreground, then read after the delay. If the app
     * goes to the foreground at 0 s and back to the background at 0.5 s, nothing runs at 1 s.
     */
    private val shouldExecuteForeground = AtomicBoolean(true)

    private val lifecycleCallbacks: TapActivityLifecycleCallbacks =
        object : TapActivityLifecycleCallbacks {
            override fun onBackground(context: Context) {
                super.onBackground(context)
                shouldExecuteForeground.set(false)
            }

            override fun onForeground(context: Context) {
                super.onForeground(context)
                shouldExecuteForeground.set(true)
                // Wait a moment and only continue if the app is still in the foreground
                scope.launch {
                    delay(1000)
                    if (shouldExecuteForeground.get()) {
                        processPayment()
                    }
                }
            }

        }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(TapLocalizeUtil.wrapperContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Paired with the unregister call in onDestroy, because the callback holds this activity
        // and its scope.
        TapActivityLifecycleTracker.registerActivityLifecycleCallbacks(this.lifecycleCallbacks)
        // Read the payment parameters from the launching intent
        intent.extras?.getString("order")?.let { orderId = it }
        intent.extras?.getString("method")?.let { method = it }
        // getBoolean returns a primitive, so the let always runs, and a missing extra selects
        // checkout.
        intent.extras?.getBoolean("needAuthCode", false)?.let { needAuthCode = it }
        intent.extras?.getString("genericAuthKey", "authCode")?.let { authKey = it }
    }

    override fun onDestroy() {
        super.onDestroy()
        job.cancel()
        TapActivityLifecycleTracker.unregisterActivityLifecycleCallbacks(this.lifecycleCallbacks)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // These are stored under the same keys onCreate reads from the extras.
        outState.putString("order", orderId)
        outState.putString("method", method)
        outState.putBoolean("needAuthCode", needAuthCode)
        super.onSaveInstanceState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        orderId = savedInstanceState.getString("order")
        method = savedInstanceState.getString("method")
        needAuthCode = savedInstanceState.getBoolean("needAuthCode", false)
    }

    private fun processAutoDebitAdd() {
        // The returned URI must match the scheme, host and path of this URL exactly. The query is
        // read separately afterwards.
        val protocolUri = Uri.parse(GenericPayment.RESULT_URL)

        if (intent.data == null) {
            TapPaymentTechnologyTrack.PaymentDuration.endType(
                name = "return_data_is_null",
                errorMessage = "Intent data is null"
            )

            returnResult(
                PaymentException(
                    ErrorCode.PAYMENT_FAILED,
                    "Intent data is null"
                )
            )
            return
        }
        // When takeIf rejects the URI, the run block reports a failure and its return leaves
        // processAutoDebitAdd, because run is inline.
        val data = intent.data
            ?.takeIf {
                val host = it.host
                val scheme = it.scheme
                val path = it.path
                scheme == protocolUri.scheme && host == protocolUri.host &&
                        path == protocolUri.path
            } ?: run {
            TapPaymentTechnologyTrack.PaymentDuration.endType(
                "return_data_is_un_law_full",
                "return_data_is_un_law_full"
            )

            returnResult(
                PaymentException(
                    ErrorCode.PAYMENT_FAILED,
                    getString(R.string.page_purchase_on_payment_failed)
                )
            )
            return
        }
        // Gives null when the parameter named by authKey is absent, which is reported as a
        // failure.
        val authCode = data.getQueryParameter(authKey)
        if (authCode == null) {
            TapPaymentTechnologyTrack.PaymentDuration.endType(
                "return_data_auth_code_is_null",
                "return_data_auth_code_is_null"
            )
            returnResult(
                PaymentException(
                    ErrorCode.PAYMENT_FAILED,
                    getString(R.string.page_purchase_on_payment_failed)
                )
            )
            return
        }
        scope.launch {
            // authorize with the returned authCode
            TapPaymentTechnologyTrack.PaymentDuration.confirmPurchaseRequestTime()
            // processPayment already checked that orderId is non-null before branching here, so
            // the "" only satisfies the type.
            val ret = PaymentNetProxy.authorize(transactionId = orderId ?: "", paramsNonce = authCode)
            // A Result is either a failure or a success, so exactly one of these two blocks
            // delivers a result.
            if (ret.exceptionOrNull() != null) {
                TapPaymentTechnologyTrack.PaymentDuration.endType(
                    name = "confirm_error",
                    errorMessage = ret.exceptionOrNull()?.message ?: ""
                )
                // Keeps the callback and finish on the main thread whatever dispatcher authorize
                // ends on.
                withContext(Dispatchers.Main) {
                    returnResult(ret.exceptionOrNull())
                }
            }
            if (ret.isSuccess) {
                withContext(Dispatchers.Main) {
                    returnResult(null)
                }
            }
        }
    }

    private fun processCheckOut() {
        // Checkout does no validation: it records the confirm time and reports success with a null
        // error.
        scope.launch {
            TapPaymentTechnologyTrack.PaymentDuration.confirmPurchaseRequestTime()
            withContext(Dispatchers.Main) {
                returnResult(null)
            }
        }
    }

    private fun processPayment() {
        // While the "url" extra is present, it is opened with a browsable VIEW intent. The extra
        // is then removed so the next pass skips this block, and the return leaves processPayment.
        intent.extras?.let {
            val url = it.getString("url") ?: return@let
            TapPaymentTechnologyTrack.PaymentDuration.openUrlTime()
            val redirectIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            redirectIntent.addCategory(Intent.CATEGORY_BROWSABLE)
            startActivity(redirectIntent)
            intent.removeExtra("url")
            return
        }

        if (orderId == null) {
            TapPaymentTechnologyTrack.PaymentDuration.endType(
                name = "payment_activity_intent_data_null",
                errorMessage = "orderId is null"
            )
            returnResult(
                PaymentException(
                    ErrorCode.PAYMENT_FAILED,
                    getString(R.string.page_purchase_on_payment_failed)
                )
            )
            return
        }
        if (needAuthCode) {
            processAutoDebitAdd()
        } else {
            processCheckOut()
        }
        // This is recorded as soon as a branch starts, before its coroutine finishes.
        TapPaymentTechnologyTrack.PaymentDuration.returnUrlTime()

    }


    override fun onResume() {
        super.onResume()
        if (paymentStarted) {
            return
        }
        processPayment()
        paymentStarted = true
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Replaces the stored intent, so processAutoDebitAdd reads the newest URI data and
        // processPayment checks the new extras.
        setIntent(intent)
    }

    private fun returnResult(ex: Throwable?) {
        // A null error means success, and finishing afterwards closes the activity on every path.
        getGenericResultCallback()?.onResult(ex)
        finish()
    }
}
