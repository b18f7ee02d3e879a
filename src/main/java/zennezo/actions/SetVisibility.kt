/*
 * Shows the host's toolbar when visible is true and otherwise sets it to GONE, which removes it
 * from layout.
 */
package zennezo.actions

import android.view.View

class SetVisibility(
    private val visible: Boolean
) : (WebViewHost) -> Unit {
    override fun invoke(host: WebViewHost): Unit =
        host.toolbar.setVisibility(if(visible) View.VISIBLE else View.GONE)
}
