/*
 * Sets the title on the host's toolbar to the given text.
 */
package zennezo.actions

class SetTitle(
    private val title: String
) : (WebViewHost) -> Unit {
    override fun invoke(host: WebViewHost) = host.toolbar.setTitle(title)
}
