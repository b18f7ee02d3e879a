/*
 * Stores the given flag in the host's webViewFlag property when invoked.
 */
package zennezo.actions

class SetWebViewFlag(
    private val flag: Boolean
) : (WebViewHost) -> Unit {
    override fun invoke(host: WebViewHost) {
        host.webViewFlag = flag
    }
}
