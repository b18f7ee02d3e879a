/*
 * Writes the given flag into the global WebViewGlobals state when invoked.
 */
package zennezo.actions

class SetFlagAction(
    private val flag: Boolean
) : () -> Unit {
    override fun invoke() {
        WebViewGlobals.flag = flag
    }
}
