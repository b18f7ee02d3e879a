/*
 * Shows or hides the navigation buttons on the host's toolbar.
 */
package zennezo.actions

class SetNavigationButtonsShow(
    private val navigationButtonsShow: Boolean
) : (WebViewHost) -> Unit {
    override fun invoke(host: WebViewHost) =
        host.toolbar.setNavigationButtonsShow(navigationButtonsShow)
}
