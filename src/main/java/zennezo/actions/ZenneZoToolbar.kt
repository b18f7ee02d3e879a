/*
 * Adds two buttons to the platform Toolbar: back calls goBack on the nested pop-up view when there
 * is one, otherwise on the host's web view, and forward constructs GoForward with the host.
 * setNavigationButtonsShow hides or shows both together.
 */
package zennezo.actions

import android.content.Context
import android.widget.Button
import android.widget.Toolbar

// The bar over a host's web view: a title and back/forward buttons, which act on the pop-up window first.
class ZenneZoToolbar(context: Context, host: WebViewHost) : Toolbar(context) {
    private val buttons = listOf(
        Button(context).apply {
            text = "<"
            setOnClickListener { host.webView.run { nativeNavigator.nestedWebView ?: this }.goBack() }
        },
        Button(context).apply {
            text = ">"
            setOnClickListener { GoForward(host) }
        }
    )

    init {
        buttons.forEach { addView(it) }
    }

    fun setNavigationButtonsShow(show: Boolean) {
        buttons.forEach { it.visibility = if (show) VISIBLE else GONE }
    }
}
