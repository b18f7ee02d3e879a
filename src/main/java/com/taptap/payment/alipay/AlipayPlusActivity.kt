/*
 * Runs one Alipay+ payment inside an activity. On the first resume, processPayment opens the
 * payment url from the extras in a browsable view and removes that extra. When the app returns to
 * the foreground, a one-second delayed call to processPayment either confirms an auto-debit
 * authorization using the authCode in the returned intent data, or records the checkout and
 * reports success. Each outcome goes through returnResult. If the activity finishes with no
 * result, onDestroy reports it as cancelled. transactionId, method and needAuthCode are read from
 * the extras and kept across recreation through the saved state.
 */
package com.taptap.payment.alipay

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.taptap.payment.protocol.INetReq
import com.taptap.payment.protocol.R
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.payment.protocol.track.ITapPayTechTrack
import com.taptap.sdk.base.utils.lifecycle.TapActivityLifecycleCallbacks
import com.taptap.sdk.base.utils.lifecycle.TapActivityLifecycleTracker
import com.taptap.sdk.kit.internal.utils.localize.TapLocalizeUtil
import com.taptap.sdk.servicemanager.ServiceManager
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class AlipayPlusActivity : Activity() {
  /**
   * SupervisorJob keeps one failed coroutine from cancelling the others in scope. It is cancelled
   * in onDestroy, which also drops a pending foreground delay.
   */
  private val job = SupervisorJob()

  private var transactionId: String? = null

  private var method: String? = null

  private var paymentStarted: Boolean = false

  private var needAuthCode: Boolean = false

  /**
   * Set only by returnResult, so onDestroy can tell a delivered result from the user leaving.
   */
  private var resultReturned: Boolean = false

  private val scope = CoroutineScope(Dispatchers.Main + job)

  private val techTrack by lazy {
    ServiceManager.getService(ITapPayTechTrack::class.java)
  }

  private val netReq by lazy {
    ServiceManager.getService(INetReq::class.java)
  }
  /**
   * The return intent must match the scheme, host and path of the URL from createResultUrl; the
   * query string is not compared. It must also carry an authCode before the order is authorized on
   * the IO dispatcher.
   */
  private fun processAutoDebitAdd() {
    val resultUrl = AlipayPlusPayment.createResultUrl()

    val resultUri = Uri.parse(resultUrl)

    if (intent.data == null) {
      techTrack?.setPaymentDurationEndType("return_data_is_null", "Intent data is null")
      returnResult(
        PaymentException(
        ErrorCode.PAYMENT_FAILED,
        "Intent data is null"
      )
      )
      return
    }

    val matchesResultUrl = intent.data != null &&
      intent.data?.scheme == resultUri.scheme
      && intent.data?.host == resultUri.host &&
      intent.data?.path == resultUri.path

    if (!matchesResultUrl) {
      techTrack?.setPaymentDurationEndType("return_data_is_un_law_full", "return_data_is_un_law_full")
      returnResult(
        PaymentException(
          ErrorCode.PAYMENT_FAILED,
          getString(R.string.page_purchase_on_payment_failed)
        )
      )
      return
    }

    // Retrieve the auth code from the URI parameters
    val authCode = intent.data?.getQueryParameter("authCode") ?: run {
      techTrack?.setPaymentDurationEndType("return_data_auth_code_is_null", "return_data_auth_code_is_null")
      returnResult(
        PaymentException(
          ErrorCode.PAYMENT_FAILED,
          getString(R.string.page_purchase_on_payment_failed)
        )
      )
      return
    }

    scope.launch(Dispatchers.IO) {
      techTrack?.confirmPurchaseRequestTime()
      // If netReq is unavailable the coroutine ends with no result, and the activity stays open
      // until it is closed.
      val result = netReq?.authorOrder(transactionId ?: "", authCode) ?: return@launch
      result.onFailure {
        techTrack?.setPaymentDurationEndType("confirm_error", it.message ?: "")
        // returnResult finishes the activity and calls the callback, so it is moved back to the
        // main thread.
        withContext(Dispatchers.Main) {
          returnResult(it)
        }
      }
      result.onSuccess {
        withContext(Dispatchers.Main) {
          returnResult(null)
        }
      }
    }
  }

  /**
   * Checkout sends no confirmation request; it only records the request time and reports success.
   */
  private fun processCheckOut() {
    scope.launch {
      techTrack?.confirmPurchaseRequestTime()
      withContext(Dispatchers.Main){
        returnResult(null)
      }
    }
  }

  /**
   * Cleared on background. A trip to the background during the 1000 ms delay skips that pending
   * processPayment call.
   */
  private val shouldExecuteForeground = AtomicBoolean(true)

  private val lifecycleCallbacks = object : TapActivityLifecycleCallbacks {
    override fun onBackground(context: Context) {
      super.onBackground(context)
      shouldExecuteForeground.set(false)
    }

    override fun onForeground(context: Context) {
      super.onForeground(context)
      shouldExecuteForeground.set(true)

      scope.launch {
        delay(1000)
        if (shouldExecuteForeground.get()) {
          processPayment()
        }
      }
    }
  }

  /**
   * On the first call the url extra is present, so the page is opened and the method returns. A
   * later call finds the extra gone and moves on to result handling. The return-url time is
   * recorded right after the async work is launched, not when it completes.
   */
  fun processPayment() {
    if (intent.extras?.getString("url") != null) {
      techTrack?.setPaymentDurationOpenUrlTime()
      val url = intent.extras?.getString("url") ?: return
      val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
      intent.addCategory(Intent.CATEGORY_BROWSABLE)
      this.startActivity(intent)
      // Without this removal, the next foreground call would reopen the payment page instead of
      // reading the result.
      this.intent.removeExtra("url")
      return
    }

    if (transactionId == null) {
      techTrack?.setPaymentDurationEndType("payment_activity_intent_data_null", "transactionId is null")
      returnResult(
        PaymentException(ErrorCode.PAYMENT_FAILED, getString(R.string.page_purchase_on_payment_failed))
      )
      return
    }

    if (needAuthCode) {
      processAutoDebitAdd()
    } else {
      processCheckOut()
    }
    techTrack?.setPaymentDurationReturnUrlTime()
  }

  /**
   * Shared exit for success (null) and failure. Calling finish here leads to onDestroy, which
   * skips the cancel report because the flag is set.
   */
  private fun returnResult(exception: Throwable?) {
    resultReturned = true
    alipayPlusResultCallback?.onResult(exception)
    finish()
  }

  override fun attachBaseContext(newBase: Context) {
    // Wraps the base context so strings such as the failure messages use the SDK's localized
    // resources.
    super.attachBaseContext(TapLocalizeUtil.wrapperContext(newBase))
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    TapActivityLifecycleTracker.registerActivityLifecycleCallbacks(lifecycleCallbacks)
    if (intent.extras?.getString("transaction") != null) {
      this.transactionId = intent.extras?.getString("transaction")
    }
    if (intent.extras?.getString("method") != null) {
      this.method = intent.extras?.getString("method")
    }
    // Missing extras count as a checkout that needs no auth code.
    needAuthCode = intent.extras?.getBoolean("needAuthCode", false) ?: false
  }

  override fun onDestroy() {
    super.onDestroy()
    job.cancel()
    TapActivityLifecycleTracker.unregisterActivityLifecycleCallbacks(lifecycleCallbacks)
    // Closed before any result, e.g. by back during that delay: the payment ends as cancelled.
    if (isFinishing && !resultReturned) {
      alipayPlusResultCallback?.onResult(PaymentException(ErrorCode.PAYMENT_CANCEL, getString(R.string.page_purchase_on_payment_canceled)))
    }
  }

  override fun onNewIntent(intent: Intent?) {
    super.onNewIntent(intent)
    // Replacing the intent lets processAutoDebitAdd read the data of the returning deep link
    // rather than the launch intent.
    this.setIntent(intent)
  }

  override fun onRestoreInstanceState(savedInstanceState: Bundle) {
    super.onRestoreInstanceState(savedInstanceState)
    transactionId = savedInstanceState.getString("transaction")
    method = savedInstanceState.getString("method")
    needAuthCode = savedInstanceState.getBoolean("needAuthCode", false)
  }

  override fun onResume() {
    super.onResume()
    // This flag only guards onResume; later calls to processPayment come from the foreground
    // callback.
    if (paymentStarted) return

    processPayment()
    paymentStarted = true
  }

  override fun onSaveInstanceState(outState: Bundle) {
    // These keys match the ones onRestoreInstanceState reads.
    outState.putString("transaction", this.transactionId)
    outState.putString("method", this.method)
    outState.putBoolean("needAuthCode", this.needAuthCode)
    super.onSaveInstanceState(outState)
  }

  companion object {
    private const val TAG = "AlipayPlusActivity"

  }

}
