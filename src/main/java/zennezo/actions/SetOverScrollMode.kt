/*
 * Maps a boolean to the web view's over-scroll mode: always when enabled, never otherwise.
 */
package zennezo.actions

import android.view.View

class SetOverScrollMode(
    private val enabled: Boolean
) : (WebViewHost) -> Unit {
    override fun invoke(host: WebViewHost) =
        host.webView.setOverScrollMode(if(enabled) View.OVER_SCROLL_ALWAYS
            else View.OVER_SCROLL_NEVER)
}
