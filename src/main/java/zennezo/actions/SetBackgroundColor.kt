/*
 * Paints the web view with one color built from components in the range 0 to 1, and also paints
 * the shared background view if one exists.
 */
package zennezo.actions

import android.graphics.Color

class SetBackgroundColor(
    val red: Float,
    val green: Float,
    val blue: Float,
    val alpha: Float
) : (WebViewHost) -> Unit {
    override fun invoke(host: WebViewHost) {
        // Each component is scaled by 255 and truncated, so 0.5 gives 127 and 1.0 gives 255.
        val color = Color.argb(
            (alpha * 255).toInt(),
            (red * 255).toInt(),
            (green * 255).toInt(),
            (blue * 255).toInt()
        )
        host.webView.setBackgroundColor(color)
        // The background view is held statically on WebViewHost and is skipped when it is null.
        WebViewHost.backgroundView?.setBackgroundColor(color)
    }
}
