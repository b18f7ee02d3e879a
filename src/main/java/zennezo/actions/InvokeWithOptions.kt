/*
 * Forwards the captured options to the host's invokeWithOptions with true as the first argument,
 * and returns the host's result.
 */
package zennezo.actions

class InvokeWithOptions(
    private val flag: Boolean,
    private val level: Int,
    private val scale: Float,
    private val value: String
) : (WebViewHost) -> Any? {
    override fun invoke(host: WebViewHost): Any? =
        host.invokeWithOptions(true, flag, level, scale, value)
}
