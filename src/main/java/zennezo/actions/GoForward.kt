/*
 * Navigates forward only when forward history exists.
 */
package zennezo.actions

object GoForward : (WebViewHost) -> Unit {
    override fun invoke(host: WebViewHost) = with(host.webView) {
        // When a nested web view exists, the host web view is never tried, even if the nested one
        // cannot go forward.
        nativeNavigator.nestedWebView?.let {
            if (it.canGoForward()) it.goForward()
        } ?: run {
            if(canGoForward()) goForward() else Unit
        }
    }
}
