/*
 * Colors the host's toolbar, not the web view, from red, green, blue and alpha components in the
 * range 0 to 1.
 */
package zennezo.actions

import android.graphics.Color

class SetViewBackgroundColor(
    private val red: Float,
    private val green: Float,
    private val blue: Float,
    private val alpha: Float
) : (WebViewHost) -> Unit {
    override fun invoke(host: WebViewHost) = host.run {
        // Each component is scaled by 255 and truncated, so 0.25 becomes 63. Values outside 0 to 1
        // are not clamped here.
        toolbar.setBackgroundColor(
            Color.argb(
                (alpha * 255).toInt(),
                (red * 255).toInt(),
                (green * 255).toInt(),
                (blue * 255).toInt()
            )
        )
    }
}
