/*
 * Calls the host's invokeFlag with true when invoked.
 */
package zennezo.actions

object InvokeFlagAction : (WebViewHost) -> Unit {
    override fun invoke(host: WebViewHost) = host.invokeFlag(true)
}
