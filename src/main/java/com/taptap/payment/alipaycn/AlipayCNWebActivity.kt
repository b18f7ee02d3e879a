/*
 * Shows an Alipay H5 pay URL in a transparent WebView and reports one outcome back to the waiting
 * payment. Every navigation is first offered to PayTask's interceptor. When PayTask takes the URL,
 * its result code is mapped by handlePayResult. When it does not, the URL goes to an outside app,
 * and returning to this screen counts as success. Failures such as a missing URL or a main-page
 * load error end the payment early. Every outcome passes through returnResult, which hands it to
 * the shared result callback and finishes the activity.
 */
package com.taptap.payment.alipaycn

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.alipay.sdk.app.H5PayCallback
import com.alipay.sdk.app.PayTask
import com.taptap.payment.protocol.R as BaseR
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.payment.protocol.track.ITapPayTechTrack
import com.taptap.sdk.servicemanager.ServiceManager
import com.alipay.sdk.util.H5PayResultModel

class AlipayCNWebActivity : Activity() {

    /**
     * Set only after an outside app was started. The next onResume then reports success and closes
     * the screen.
     */
    private var isGotoWeb = false

    private var webView: WebView? = null

    /**
     * NONE is used because payTask is only reached from getCanInterceptedPay, which the
     * WebViewClient calls on the UI thread.
     */
    private val payTask by lazy(LazyThreadSafetyMode.NONE) { PayTask(this@AlipayCNWebActivity) }

    private val techTrack: ITapPayTechTrack? by lazy {
        ServiceManager.getService(ITapPayTechTrack::class.java)
    }

    /**
     * True means PayTask took the URL and will report through onPayResult. The network-error text
     * is passed as resultMsg, so a null result or an unmapped code, such as "4000", ends as
     * PAYMENT_FAILED carrying that text.
     */
    private fun getCanInterceptedPay(url: String): Boolean {
        return payTask.payInterceptorWithUrl(url, true, object : H5PayCallback {
            override fun onPayResult(result: H5PayResultModel?) {
                handlePayResult(
                    result?.resultCode, getString(BaseR.string.page_purchase_on_network_error)
                )
            }
        })
    }

    private fun loadUrl(url: String) {
        // BROWSABLE limits the match to activities that accept links.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // No installed app opens this link: the payment ends as failed.
            returnResult(PaymentException(ErrorCode.PAYMENT_FAILED, getString(BaseR.string.page_purchase_on_payment_failed)))
            return
        }
        // Reached only when startActivity did not throw, so a failed launch never later reports
        // success from onResume.
        isGotoWeb = true
    }

    private fun handlePayResult(resultCode: String?, resultMsg: String?) {
        // "6001" maps to PAYMENT_CANCEL and "6002" maps to NETWORK_ERROR. "8000", "9000" and
        // "6004" give null, which processPayment treats as success. Any other code, including
        // null, gives PAYMENT_FAILED. Only the failing branches record a tracking end reason.
        val exception: PaymentException? = when (resultCode) {
            "6001" -> {
                techTrack?.setPaymentDurationEndType(
                    reason = "alipay_cn_pay_cancel", message = resultMsg ?: ""
                )
                PaymentException(
                    ErrorCode.PAYMENT_CANCEL,
                    getString(BaseR.string.page_purchase_on_payment_canceled)
                )
            }

            "6002" -> {
                techTrack?.setPaymentDurationEndType(
                    reason = "alipay_cn_pay_failed", message = resultMsg ?: ""
                )
                PaymentException(
                    ErrorCode.NETWORK_ERROR, getString(BaseR.string.page_purchase_on_network_error)
                )
            }

            "8000", "9000", "6004" -> null

            else -> {
                techTrack?.setPaymentDurationEndType(
                    reason = "alipay_cn_pay_failed", message = resultMsg ?: ""
                )
                PaymentException(
                    ErrorCode.PAYMENT_FAILED,
                    resultMsg ?: getString(BaseR.string.page_purchase_on_payment_failed)
                )
            }
        }

        returnResult(exception)
    }

    private fun returnResult(t: Throwable?) {
        // In AlipayCNPayment this callback completes the deferred that processPayment awaits. The
        // activity closes whether or not a callback is set.
        alipayCNResultCallback?.onResult(t)
        this.finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The window and the WebView (set below) are both transparent, so only the page content is
        // drawn.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setContentView(R.layout.activity_alipay_web)
        val url = intent.getStringExtra(EXTRA_ALIPAY_PAY_URL)
        // A missing URL fails at once, before any WebView setup.
        if (url.isNullOrEmpty()) {
            returnResult(
                PaymentException(
                    ErrorCode.PAYMENT_FAILED,
                    getString(BaseR.string.page_purchase_on_payment_failed)
                )
            )
            return
        }
        // If the view is not found, ?.apply skips all setup and no page loads.
        webView = findViewById<WebView>(R.id.web_view)?.apply {
            this.setBackgroundColor(Color.TRANSPARENT)
            // The page is laid out at its own viewport width and scaled to fit the screen by
            // overview mode.
            this.settings.useWideViewPort = true
            this.settings.loadWithOverviewMode = true
            this.settings.javaScriptEnabled = true
            this.loadUrl(url)
            this.webViewClient = object : WebViewClient() {
                override fun onReceivedError(
                    view: WebView?, errorCode: Int, description: String?, failingUrl: String?
                ) {
                    super.onReceivedError(view, errorCode, description, failingUrl)
                    // A load error of the page ends the payment as NETWORK_ERROR. Both overloads are
                    // handled so older and newer API levels behave alike.
                    returnResult(
                        PaymentException(
                            ErrorCode.NETWORK_ERROR,
                            getString(BaseR.string.page_purchase_on_network_error)
                        )
                    )
                }

                override fun onReceivedError(
                    view: WebView?, request: WebResourceRequest?, error: WebResourceError?
                ) {
                    // Only the page itself ends the payment; a failed image or script does not.
                    // super is not called, as it hands a main-frame error on to the overload above.
                    if (request?.isForMainFrame != true) return
                    returnResult(
                        PaymentException(
                            ErrorCode.NETWORK_ERROR,
                            getString(BaseR.string.page_purchase_on_network_error)
                        )
                    )
                }

                override fun shouldOverrideUrlLoading(
                    view: WebView?, request: WebResourceRequest?
                ): Boolean {
                    val url = request?.url?.toString()
                    if (!getCanInterceptedPay(url ?: "")) {
                        this@AlipayCNWebActivity.loadUrl(url ?: "")
                    }
                    // Returning true means the WebView never navigates by itself; each link goes
                    // either to PayTask or to an outside app. A null URL is passed on as an empty
                    // string.
                    return true
                }

                // The older string overload routes URLs the same way as the request overload
                // above.
                override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                    if (!getCanInterceptedPay(url ?: "")) {
                        this@AlipayCNWebActivity.loadUrl(url ?: "")
                    }
                    return true
                }
            }
        }

    }

    override fun onResume() {
        super.onResume()
        // onResume also runs on the first start, but isGotoWeb is still false then, so only a
        // return from the outside app reports success.
        if (isGotoWeb) {
            returnResult(null)
        }
    }

    companion object {

        /**
         * AlipayCNPayment writes the pay URL under this key, and onCreate reads it back.
         */
        const val EXTRA_ALIPAY_PAY_URL = "alipayurl"

    }
}
