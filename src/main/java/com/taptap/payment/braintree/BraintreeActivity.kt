/*
 * Runs a PayPal vault flow through Braintree for one order and reports the outcome to
 * braintreeResultCallback. onCreate reads the order id, token and other values from the intent
 * extras or saved state, then builds the Braintree and PayPal clients. It starts tokenization only
 * when the "launch" extra is true. PayPal answers arrive through the listener methods: failures
 * become PaymentException codes, and success sends the nonce to netReq.authorOrder. Every outcome
 * passes through returnResult, which also closes the activity shortly afterwards.
 */
package com.taptap.payment.braintree

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.braintreepayments.api.BraintreeClient
import com.braintreepayments.api.PayPalAccountNonce
import com.braintreepayments.api.PayPalClient
import com.braintreepayments.api.PayPalListener
import com.braintreepayments.api.UserCanceledException
import com.braintreepayments.api.PayPalVaultRequest
import com.taptap.payment.protocol.INetReq
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.payment.protocol.track.ITapPayTechTrack
import com.taptap.sdk.kit.internal.utils.localize.TapLocalizeUtil
import com.taptap.sdk.servicemanager.ServiceManager
import com.taptap.sdk.servicemanager.utils.ServiceManagerComponent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class BraintreeActivity : AppCompatActivity(), PayPalListener {

    /**
     * Referencing the object forces its initialization before the lazy ServiceManager lookups
     * below run.
     */
    init {
        ServiceManagerComponent
    }

    private var orderId: String? = null
    private var token: String? = null
    private var methodType: String? = null
    private var amount: String? = null
    private var currencyCode: String? = null
    private var braintreeClient: BraintreeClient? = null
    private var paypalClient: PayPalClient? = null
    /**
     * True from the start of tokenization until the next onPause; while it is true,
     * onPayPalFailure drops a UserCanceledException.
     */
    private var launching = false
    private val techTrack: ITapPayTechTrack? by lazy {
        ServiceManager.getService(ITapPayTechTrack::class.java)
    }
    private val netReq: INetReq? by lazy { ServiceManager.getService(INetReq::class.java) }

    /**
     * The callback gets the result first, and finish follows 200 ms later on the main looper; a
     * null argument means success.
     */
    internal fun returnResult(e: Throwable?) {
        braintreeResultCallback?.onResult(e)
        Handler(mainLooper).postDelayed({
            finish()
        }, 200L)
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(TapLocalizeUtil.wrapperContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Intent extras win over saved state; the bundle is used only when the extra for that key
        // is missing.
        orderId = intent.extras?.getString("order") ?: savedInstanceState?.getString("order")
        token = intent.extras?.getString("token") ?: savedInstanceState?.getString("token")
        methodType =
            intent.extras?.getString("methodType") ?: savedInstanceState?.getString("methodType")
        amount = intent.extras?.getString("amount") ?: savedInstanceState?.getString("amount")
        currencyCode =
            intent.extras?.getString("currencyCode") ?: savedInstanceState?.getString("currencyCode")

        // Both values are needed to build the clients, so a missing one ends the flow with
        // PAYMENT_FAILED before any client exists.
        if (orderId == null || token == null) {
            techTrack?.setPaymentDurationEndType(
                "payment_activity_intent_data_null",
                "payment_activity_intent_data_null, " +
                    (if (orderId == null) "orderId is null" else "") + ", " +
                    (if (token == null) "token is null" else "")
            )
            returnResult(PaymentException(ErrorCode.PAYMENT_FAILED, "order or token is null"))
            return
        }

        techTrack?.setPaymentDurationOpenUrlTime()
        // token cannot be null here because of the check above.
        braintreeClient = BraintreeClient(this, token!!)
        braintreeClient!!.launchesBrowserSwitchAsNewTask(true)
        paypalClient = PayPalClient(this, braintreeClient!!)
        paypalClient!!.setListener(this)
        // Removing the extra means a later onCreate with this same intent does not start a second
        // tokenization.
        if (intent.extras?.getBoolean("launch") == true) {
            launching = true
            intent.removeExtra("launch")
            paypalClient?.tokenizePayPalAccount(this, PayPalVaultRequest())
        }
    }

    /**
     * Later reads of intent see the newly delivered one instead of the intent that started the
     * activity.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        intent?.let {
            setIntent(it)
        }
    }

    override fun onPause() {
        super.onPause()
        // Once the PayPal flow covers this screen, launching is false, so a cancel after that is
        // reported to the caller.
        launching = false
    }

    override fun onPayPalFailure(error: Exception) {
        techTrack?.setPaymentDurationReturnUrlTime()
        // A cancel reported while the PayPal flow is still being launched is ignored
        if (error is UserCanceledException && launching) {
            return
        }
        // A cancel maps to PAYMENT_CANCEL; any other error maps to PAYMENT_FAILED carrying its
        // message, or an empty string.
        returnResult(
            if (error is UserCanceledException) {
                techTrack?.setPaymentDurationEndType(
                    "user_cancel_purchase",
                    error.message ?: ""
                )
                PaymentException(ErrorCode.PAYMENT_CANCEL, "onPayPalFailure: UserCanceledException")
            } else {
                techTrack?.setPaymentDurationEndType(
                    "braintree_return_error",
                    error.message ?: ""
                )
                PaymentException(ErrorCode.PAYMENT_FAILED, error.message ?: "")
            }
        )
    }

    override fun onPayPalSuccess(payPalAccountNonce: PayPalAccountNonce) {
        techTrack?.setPaymentDurationReturnUrlTime()
        // If netReq is absent or authorOrder returns null, the coroutine ends without calling
        // returnResult.
        lifecycleScope.launch {
            techTrack?.confirmPurchaseRequestTime()
            val result =
                netReq?.authorOrder(orderId ?: "", payPalAccountNonce.string) ?: return@launch
            // A Result is either a failure or a success, so only one of the two returnResult calls
            // below runs.
            result.exceptionOrNull()?.let {
                techTrack?.setPaymentDurationEndType(
                    "confirm_error",
                    it.message ?: ""
                )
                // The callback runs on the main thread whichever dispatcher authorOrder finished
                // on.
                withContext(Dispatchers.Main) {
                    returnResult(it)
                }
            }
            if (result.isSuccess) {
                withContext(Dispatchers.Main) {
                    returnResult(null)
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only the order and token are saved, so methodType, amount and currencyCode can come only
        // from the intent after recreation.
        outState.putString("order", orderId)
        outState.putString("token", token)
    }
}
