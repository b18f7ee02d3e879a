/*
 * Filters every load by domain: a refused URL is reported to the game object as a should-handle
 * request and is not loaded, whether it comes through loadUrl or an in-page navigation. The Chrome
 * client opens pop-ups as nested web views in the same parent and records them in nativeNavigator
 * for the toolbar. The web client answers HTTP auth challenges with a dialog only when that is
 * allowed.
 */
package zennezo.actions

import android.app.AlertDialog
import android.content.Context
import android.net.Uri
import android.os.Message
import android.text.InputType
import android.view.ViewGroup
import android.webkit.HttpAuthHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.LinearLayout
import com.unity3d.player.UnityPlayer

// A host's web view, named after the engine's game object: it loads only what its domain filter allows, and keeps
// the pop-up window a page opens when multiple windows are allowed.
class ZenneZoWebView(context: Context, private val name: String) : WebView(context) {
    /**
     * Empty at first, so every URL loads until domains are added.
     */
    val domainFilter = DomainFilter()
    val nativeNavigator = NativeNavigator()
    /**
     * Public so callers can switch allowMultipleWindows on.
     */
    val _webChromeClient = ChromeClient()
    private val client = Client()
    private var allowHttpAuthPopUp = false

    init {
        webViewClient = client
        webChromeClient = _webChromeClient
    }

    override fun loadUrl(url: String) {
        // A refused URL is dropped here after the engine has been told.
        if (allows(url)) super.loadUrl(url)
    }

    fun setAllowHTTPAuthPopUpWindow(allow: Boolean) {
        allowHttpAuthPopUp = allow
    }

    // A URL outside the filter is not loaded: the engine is asked whether it handles it.
    private fun allows(url: String) = domainFilter.allows(url).also {
        // The message object supplies the target, method and payload for UnitySendMessage; allows
        // still returns false.
        if (!it) ShouldHandleRequestMessage(name, url).run {
            UnityPlayer.UnitySendMessage(webViewName, methodName, payload)
        }
    }

    inner class Client : WebViewClient() {
        /**
         * Returning true stops WebView's own load of a refused URL; allowed URLs load as usual.
         */
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest) =
            !allows(request.url.toString())

        // With the pop-up allowed, the user is asked for name and password; otherwise the request is cancelled.
        override fun onReceivedHttpAuthRequest(view: WebView, handler: HttpAuthHandler, host: String, realm: String) {
            // cancel() returns Unit, so this also returns early and no dialog is built.
            if (!allowHttpAuthPopUp) return handler.cancel()
            val user = EditText(context)
            val password = EditText(context).apply {
                // Masks the typed password.
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            }
            // Only OK proceeds, with whatever was typed; backing out of the dialog cancels the
            // challenge, as there is no negative button.
            AlertDialog.Builder(context).setTitle(host)
                .setView(LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(user)
                    addView(password)
                })
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    handler.proceed(user.text.toString(), password.text.toString())
                }
                .setOnCancelListener { handler.cancel() }
                .show()
        }
    }

    inner class ChromeClient : WebChromeClient() {
        var allowMultipleWindows = false

        // The pop-up opens as a nested web view over this one.
        override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
            // Returning false tells WebView that no window was made, so the pop-up is dropped.
            if (!allowMultipleWindows) return false
            val nested = WebView(context).apply {
                // The nested view shares this filter-aware client and this chrome client, so its
                // loads and its own pop-ups follow the same rules.
                webViewClient = client
                webChromeClient = this@ChromeClient
            }
            (parent as ViewGroup).addView(nested)
            // Holds the latest pop-up only.
            nativeNavigator.nestedWebView = nested
            (resultMsg.obj as WebView.WebViewTransport).webView = nested
            // Sending the message hands the new view to WebView, which then loads the pop-up into
            // it.
            resultMsg.sendToTarget()
            return true
        }

        /**
         * Removes the closed view from its parent and clears the reference, so back acts on the
         * main view again.
         */
        override fun onCloseWindow(window: WebView) {
            (window.parent as ViewGroup).removeView(window)
            nativeNavigator.nestedWebView = null
            window.destroy()
        }
    }
}

// The domains a web view loads from (each with its subdomains); with none listed, every URL loads.
class DomainFilter {
    val domains = LinkedHashSet<String>()

    fun allows(url: String): Boolean {
        // A URL with no host, such as about:blank, passes only when no domains are listed.
        val host = Uri.parse(url).host ?: return domains.isEmpty()
        // Example: with example.com listed, a.example.com and example.com pass but badexample.com
        // fails, since the dot is required.
        return domains.isEmpty() || domains.any { host == it || host.endsWith(".$it") }
    }
}

/**
 * Lets the toolbar find the pop-up view that back navigation acts on first.
 */
class NativeNavigator {
    var nestedWebView: WebView? = null
}
