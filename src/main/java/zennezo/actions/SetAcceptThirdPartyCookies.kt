/*
 * Sets, through the process-wide CookieManager, whether the host's web view accepts third-party
 * cookies.
 */
package zennezo.actions

import android.webkit.CookieManager

class SetAcceptThirdPartyCookies(
    private val acceptThirdPartyCookies: Boolean
) : (WebViewHost) -> Unit {
    override fun invoke(host: WebViewHost) {
        CookieManager.getInstance().setAcceptThirdPartyCookies(host.webView,
            acceptThirdPartyCookies)
    }
}
