/*
 * Runs the Braintree payment page in a WebView and turns the page's final redirect into an
 * activity result. onCreate loads the client URL using the token from the launching intent.
 * WebViewClient callbacks write the view model's page state, and a coroutine maps that state to
 * the loading and retry views. A navigation to a URL containing RESULT_URL is parsed as JSON and
 * branched on its type. Success confirms the order through the network service off the main
 * thread; cancel, error and parse failures finish with a PaymentException in the "error" extra,
 * always under RESULT_OK.
 */
package com.taptap.payment.braintree

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.lifecycleScope

import com.taptap.payment.protocol.INetReq
import com.taptap.payment.protocol.config.TapPaymentConfig
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.payment.protocol.track.ITapPayTechTrack
import com.taptap.sdk.kit.internal.utils.localize.TapLocalizeUtil
import com.taptap.sdk.servicemanager.utils.ServiceManagerComponent

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collectLatest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class BraintreeWebActivity : AppCompatActivity() {

    companion object {
        /**
         * Sentinel compared with layoutId in onCreate; when they are equal, setContentView is
         * skipped.
         */
        const val NO_LAYOUT_ID = -1;
        /**
         * Matched as a substring, so any navigation whose URL contains it ends the web flow, and
         * its data query parameter carries the JSON outcome.
         */
        const val RESULT_URL = "com.taptap.payment://pay-result?data="
    }
    private val layoutId: Int = R.layout.activity_braintree_web
    private val viewModel: BraintreeWebActivityViewModel by viewModels()
    /**
     * The token is appended directly after authorization= on first load and on retry, and the
     * error callbacks match failing URLs against this prefix.
     */
    private val brainTreeUrl = TapPaymentConfig.getWebUrl() + "/payment/braintree-for-client?authorization="



    /**
     * Hidden once a result URL arrives and collapsed to zero size in finish.
     */
    private val mainView: FrameLayout by lazy {
        findViewById(R.id.main)
    }

    internal val loadingView: AppCompatImageView by lazy {
        findViewById(R.id.loading)
    }
    internal val refreshView: AppCompatTextView by lazy {
        findViewById(R.id.retry)
    }
    internal val webView: WebView by lazy {
        findViewById(R.id.web_view)
    }

    /**
     * Both services may be absent, so every use goes through a safe call and tracking is simply
     * skipped when techTrack is null.
     */
    private val techTrack: ITapPayTechTrack? by ServiceManagerComponent.injectOrNull()

    private val netReq: INetReq? by ServiceManagerComponent.injectOrNull()

    /**
     * Expects a shape like {"type":"success","data":{"nonce":"abc"}}, which leads to
     * authorOrder(orderId, "abc"); a missing nonce at any level gives null and ends with
     * PAYMENT_FAILED.
     */
    private fun handleSuccess(data: JsonElement) {
        val nonce = data.jsonObject["data"]?.jsonObject?.get("nonce")?.jsonPrimitive?.content
        if (nonce == null) {
            returnResult(PaymentException(ErrorCode.PAYMENT_FAILED, "Web return nonce is null"))
            return
        }
        // The block runs on Dispatchers.IO, so every call that touches the activity switches to
        // Main first.
        viewModel.launchWithPageState(Dispatchers.IO) {
            techTrack?.confirmPurchaseRequestTime()
            // Without the network service the order cannot be confirmed, so the payment fails.
            if (netReq == null) withContext(Dispatchers.Main) {
                returnResult(PaymentException(ErrorCode.PAYMENT_FAILED, "Net service is null"))
            }
            netReq?.run {
                // 调用服务端接口获取交易信息
                val result = authorOrder(viewModel.orderId ?: "", nonce)
                // On failure the exception message is tracked, and the activity finishes with that
                // same throwable.
                result.exceptionOrNull()?.let {
                    techTrack?.setPaymentDurationEndType("confirm_error", it.message ?: "")
                    withContext(Dispatchers.Main) {
                        returnResult(it)
                    }
                }
                // On success the callback receives null and the result carries no error extra.
                result.getOrNull()?.apply {
                    withContext(Dispatchers.Main) {
                        braintreeResultCallback?.onResult(null)
                        setResult(RESULT_OK)
                        finish()
                    }
                }
            }
        }
    }
    /**
     * Called for every navigation, so the return-URL time is recorded before non-result URLs are
     * filtered out.
     */
    private fun returnResult(uri: Uri?) {
        techTrack?.setPaymentDurationReturnUrlTime()
        uri ?: return
        if (!uri.toString().contains(RESULT_URL)) {
            return
        }
        // Hides the web content while the outcome is processed.
        mainView.visibility = View.INVISIBLE
        try {
            // The !! throws when the data parameter is absent, and jsonObject throws for
            // non-object JSON; the catch below turns both into INTERNAL_SERVER_ERROR.
            val element = Json.parseToJsonElement(uri.getQueryParameter("data")!!)
            val type = element.jsonObject["type"]?.jsonPrimitive?.content
            val exception = when(type){
                "success" -> {
                    handleSuccess(element)
                    // Success finishes asynchronously in handleSuccess, so this branch must skip
                    // the returnResult call below.
                    return
                }
                "cancel" -> {
                    techTrack?.setPaymentDurationEndType("user_cancel_purchase", "user_cancel_purchase")
                    // Cancel finishes directly with PAYMENT_CANCEL instead of falling through to
                    // the shared call below.
                    returnResult(PaymentException(ErrorCode.PAYMENT_CANCEL, "Web return cancel"))
                    return
                }
                "error" -> {
                    // The whole data element's JSON text becomes the message, so data {"code":1}
                    // yields the message {"code":1}.
                    val details = element.jsonObject["data"]?.toString() ?: "Web return error is null"
                    techTrack?.setPaymentDurationEndType("braintree_return_error", details)
                    PaymentException(ErrorCode.PAYMENT_FAILED, details)
                }
                else -> {
                    // Covers a missing type as well as any unrecognised one.
                    techTrack?.setPaymentDurationEndType("braintree_return_internal_server_error",  "Web return data is error $element")
                    PaymentException(ErrorCode.INTERNAL_SERVER_ERROR, "Web return data is error $element")
                }
            }
            returnResult(exception)
        } catch (e: Throwable) {
            techTrack?.setPaymentDurationEndType("braintree_return_internal_server_error", e.message?: "")
            returnResult(PaymentException(ErrorCode.INTERNAL_SERVER_ERROR, e))
        }
    }

    /**
     * The error goes both to the callback and into the "error" extra through the Serializable
     * overload. The code stays RESULT_OK, so callers must check the extra to detect failure.
     */
    private fun returnResult(e: Throwable) {
        braintreeResultCallback?.onResult(e)
        val intent = Intent()
        intent.putExtra("error", e)
        setResult(RESULT_OK, intent)
        finish()
    }

    override fun attachBaseContext(newBase: Context?) {
        // Wraps the base context so the activity resolves resources through the context
        // TapLocalizeUtil supplies.
        super.attachBaseContext(TapLocalizeUtil.wrapperContext(newBase))
    }

    /**
     * Runs on every exit path, including the close menu item, and shrinks the main view to 0 by 0
     * before finishing.
     */
    override fun finish() {
        mainView.let {
            val layoutParams = it.layoutParams
            layoutParams.height = 0
            layoutParams.width = 0
            it.layoutParams = layoutParams
        }
        super.finish()
    }
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (layoutId != NO_LAYOUT_ID) {
            setContentView(layoutId)
        }
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        // LOADING shows only the spinner and FAILED shows only the retry text; any other state
        // hides both.
        lifecycleScope.launchWhenCreated {
            viewModel.pageStateFlow.collectLatest {
                // 加载中显示加载图标，失败时显示重试按钮
                loadingView.visibility =
                    if (it == BraintreeWebActivityViewModel.PageState.LOADING) View.VISIBLE else View.GONE
                refreshView.visibility =
                    if (it == BraintreeWebActivityViewModel.PageState.FAILED) View.VISIBLE else View.GONE
            }
        }
        // 埋点：记录webView开始加载时间
        techTrack?.setPaymentDurationOpenUrlTime()
        webView.setBackgroundColor(Color.TRANSPARENT)
        webView.settings.run {
            useWideViewPort = true
            loadWithOverviewMode = true
        }
        // The lint warning about enabling JavaScript is suppressed on onCreate.
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                // Only LOADING moves to COMPLETED, so a FAILED set by an error during the load
                // stays visible.
                if (viewModel.pageState.value == BraintreeWebActivityViewModel.PageState.LOADING) {
                    viewModel.pageState.value = BraintreeWebActivityViewModel.PageState.COMPLETED
                }
            }
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                // Every page start resets the state, including retries and redirects.
                viewModel.pageState.value = BraintreeWebActivityViewModel.PageState.LOADING
            }
            @Deprecated("Deprecated in Java")
            override fun onReceivedError(
                view: WebView?, errorCode: Int, description: String?, failingUrl:
                String?
            ) {
                // This older callback reacts only to failures of the Braintree page itself;
                // failures of other resources are ignored.
                if (failingUrl?.contains(brainTreeUrl) == true) {
                    viewModel.pageState.value = BraintreeWebActivityViewModel.PageState.FAILED
                }
            }

            override fun onReceivedError(
                view: WebView?, request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                if (request?.url?.toString()?.contains(brainTreeUrl) == true) {
                    viewModel.pageState.value = BraintreeWebActivityViewModel.PageState.FAILED
                }
            }

            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?
            ) {
                if (request?.url?.toString()?.contains(brainTreeUrl) == true) {
                    viewModel.pageState.value = BraintreeWebActivityViewModel.PageState.FAILED
                }
            }

            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?,
                                            error: SslError?) {
                // Any SSL error marks the page failed, whatever its URL.
                viewModel.pageState.value = BraintreeWebActivityViewModel.PageState.FAILED
            }

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // Every navigation is offered to returnResult, and returning false lets the
                // WebView go on loading the URL itself.
                returnResult(request?.url)
                return false
            }

            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                // Older overload; a null URL is skipped.
                url?.run {
                    returnResult(Uri.parse(url))
                }
                return false
            }
        }

        refreshView.setOnClickListener {
            // Retry reloads with the current token, which sets the state back to LOADING through
            // onPageStarted.
            webView.loadUrl(brainTreeUrl + viewModel.token)
        }
        // The extras overwrite only when present, so values already held by the view model across
        // recreation are kept.
        intent.getStringExtra("token")?.let {
            viewModel.token = it
        }
        intent.getStringExtra("order")?.let {
            viewModel.orderId = it
        }
        if (viewModel.token == null || viewModel.orderId == null) {
            // Finishes before any page load when either value is missing.
            returnResult(PaymentException(ErrorCode.PAYMENT_FAILED, "Token or OrderId is null"))
            return
        }
        webView.loadUrl(brainTreeUrl + viewModel.token)
        // Exposes an object with no methods to page scripts under the name System.
        webView.addJavascriptInterface(
            object {},
            "System"
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        // Destroys the WebView after the activity's own teardown.
        webView.destroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back first steps through the WebView's history, and the default handling runs only when
        // there is none.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.close) {
            // Finishes without setResult, so the caller receives the default RESULT_CANCELED, and
            // the callback is not invoked.
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
