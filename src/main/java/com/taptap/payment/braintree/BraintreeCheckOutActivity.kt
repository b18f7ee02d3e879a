/*
 * Runs a PayPal checkout through Braintree for one order. onCreate reads the order id and client
 * token from the intent or saved state, builds the Braintree and PayPal clients, and starts
 * tokenization only when the "launch" extra is true. The PayPal listener callbacks then arrive: on
 * success, the nonce and order id go to the network service to authorize the order, and on
 * failure, the error becomes a cancel or failed PaymentException. Each outcome goes through
 * returnResult, which reports it and finishes the activity shortly after. The launching flag, set
 * at launch and cleared in onPause, decides whether a cancel is reported.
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
import com.braintreepayments.api.PayPalCheckoutRequest
import com.taptap.payment.protocol.INetReq
import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.payment.protocol.track.ITapPayTechTrack
import com.taptap.sdk.kit.internal.utils.localize.TapLocalizeUtil
import com.taptap.sdk.servicemanager.ServiceManager
import com.taptap.sdk.servicemanager.utils.ServiceManagerComponent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BraintreeCheckOutActivity : AppCompatActivity(), PayPalListener {

  init {
    ServiceManagerComponent
  }

  private var braintreeClient: BraintreeClient? = null
  private var paypalClient: PayPalClient? = null

  private var orderId: String? = null
  private var token: String? = null

  /**
   * True from the moment tokenization starts until the next onPause, and while true
   * onPayPalFailure drops a UserCanceledException.
   */
  private var launching: Boolean = false

  private val techTrack: ITapPayTechTrack? by lazy {
    ServiceManager.getService(ITapPayTechTrack::class.java)
  }
  private val netReq: INetReq? by lazy {
    ServiceManager.getService(INetReq::class.java)
  }

  /**
   * Hands the outcome (null for success) to braintreeResultCallback when it is set, then finishes
   * the activity after a 200 ms delay posted on the main looper.
   */
  private fun returnResult(exception: Throwable?) {
    braintreeResultCallback?.onResult(exception)
    Handler(mainLooper).postDelayed({
      finish()
    }, 200)
  }

  override fun attachBaseContext(newBase: Context) {
    super.attachBaseContext(TapLocalizeUtil.wrapperContext(newBase))
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Intent extras take precedence, and saved state covers recreation, since onSaveInstanceState
    // writes both keys.
    orderId = intent.extras?.getString("order") ?: savedInstanceState?.getString("order")
    token = intent.extras?.getString("token") ?: savedInstanceState?.getString("token")
    if (orderId != null && token != null) {
      techTrack?.setPaymentDurationOpenUrlTime()
      // Both values were checked non-null just above, so these !! operators do not throw here.
      braintreeClient = BraintreeClient(this, token!!).apply { launchesBrowserSwitchAsNewTask(true) }
      paypalClient = PayPalClient(this, braintreeClient!!).apply {
        setListener(this@BraintreeCheckOutActivity)
      }

      if (intent.extras?.getBoolean("launch") == true) {
        launching = true

        // Removing the flag means a later onCreate that reads this same intent object does not
        // start tokenization again.
        intent.removeExtra("launch")
        // A missing amount becomes an empty string, and the currency code may be null.
        val payPalRequest = PayPalCheckoutRequest(intent.extras?.getString("amount").orEmpty()).apply {
          setCurrencyCode(intent.extras?.getString("currencyCode"))
        }
        paypalClient?.tokenizePayPalAccount(this, payPalRequest)
      }
    } else {
      // If only the token is missing, the message reads "payment_activity_intent_data_null, ,
      // token is null".
      techTrack?.setPaymentDurationEndType(
        "payment_activity_intent_data_null",
        "payment_activity_intent_data_null, ${
          if (orderId == null) {
            "orderId is null"
          } else {
            ""
          }
        }, ${
          if (token == null) {
            "token is null"
          } else {
            ""
          }
        }"
      )
      returnResult(
        PaymentException(
          ErrorCode.PAYMENT_FAILED,
          "order or token is null"
        )
      )
    }
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    if (intent != null) {
      setIntent(intent)
    }
  }

  override fun onPause() {
    super.onPause()
    // Only failures that arrive after the activity has paused at least once are reported as
    // cancels.
    launching = false
  }

  override fun onPayPalFailure(error: Exception) {
    techTrack?.setPaymentDurationReturnUrlTime()
    // a cancel reported while the checkout is still being launched is ignored
    if (error is UserCanceledException && launching) {
      return
    }
    // A cancel maps to PAYMENT_CANCEL with a fixed message. Any other error maps to
    // PAYMENT_FAILED, carrying the error's message or an empty string.
    returnResult(
      if (error is UserCanceledException) {
        techTrack?.setPaymentDurationEndType("user_cancel_purchase", error.message ?: "")
        PaymentException(
          ErrorCode.PAYMENT_CANCEL,
          "onPayPalFailure: UserCanceledException"
        )
      } else {
        techTrack?.setPaymentDurationEndType("braintree_return_error", error.message ?: "")
        PaymentException(
          ErrorCode.PAYMENT_FAILED,
          error.message ?: ""
        )
      }
    )
  }

  override fun onPayPalSuccess(payPalAccountNonce: PayPalAccountNonce) {
    techTrack?.setPaymentDurationReturnUrlTime()
    lifecycleScope.launch {
      techTrack?.confirmPurchaseRequestTime()
      // When no INetReq service is available, the coroutine ends without calling returnResult, so
      // the activity does not finish.
      val netReq = netReq ?: return@launch
      // A missing order id is sent as an empty string, and authorOrder returns its outcome as a
      // Result.
      val authorResult: Result<TapTapTransaction> = netReq.authorOrder(
        orderId ?: "",
        payPalAccountNonce.string
      )
      authorResult.onFailure { e ->
        techTrack?.setPaymentDurationEndType("confirm_error", e.message ?: "")
        // returnResult runs on the main dispatcher so that finish is posted from the UI thread.
        withContext(Dispatchers.Main) {
          returnResult(e)
        }
      }.onSuccess {
        withContext(Dispatchers.Main) {
          returnResult(null)
        }
      }
    }
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    outState.putString("order", orderId)
    outState.putString("token", token)
  }
}
