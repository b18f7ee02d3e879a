/*
 * Reports true when either the nested web view, if one exists, or the host web view can go
 * forward.
 */
package zennezo.actions

object CanGoForward : (WebViewHost) -> Boolean {
    override fun invoke(host: WebViewHost): Boolean = with(host.webView) {
        nativeNavigator.nestedWebView?.canGoForward() ?: false || canGoForward()
    }
}
