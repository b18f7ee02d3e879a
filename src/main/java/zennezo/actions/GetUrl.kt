/*
 * Returns the host web view's current url, which may be null.
 */
package zennezo.actions

object GetUrl : (WebViewHost) -> String? {
    override fun invoke(host: WebViewHost): String? = host.webView.url
}
