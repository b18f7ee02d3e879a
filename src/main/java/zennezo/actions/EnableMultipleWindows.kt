/*
 * Always turns on multiple-window support in the web view's settings, and passes the requested
 * choice to its chrome client.
 */
package zennezo.actions

class EnableMultipleWindows(
    private val multipleWindows: Boolean
) : (WebViewHost) -> Unit {
    override fun invoke(host: WebViewHost) {
        with(host.webView) {
            settings.setSupportMultipleWindows(true)
            _webChromeClient.allowMultipleWindows = multipleWindows
        }
    }
}
