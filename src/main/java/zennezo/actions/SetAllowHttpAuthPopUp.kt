/*
 * Passes on to the host's web view whether HTTP authentication pop-ups are allowed.
 */
package zennezo.actions

class SetAllowHttpAuthPopUp(
    private val allowHttpAuthPopUp: Boolean
) : (WebViewHost) -> Unit {
    override fun invoke(host: WebViewHost) =
        host.webView.setAllowHTTPAuthPopUpWindow(allowHttpAuthPopUp)
}
