/*
 * Builds a host's view tree at construction: a vertical layout with the toolbar on top and the web
 * view filling the rest, added to one background frame per activity that the companion keeps.
 * invokeWithOptions applies several settings at once.
 */
package zennezo.actions

import android.app.Activity
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import android.widget.LinearLayout

// One web view the engine drives, named after its game object: a toolbar over the web view, inside the
// background view that every host on the activity shares.
class WebViewHost(activity: Activity, name: String) {
    val webView = ZenneZoWebView(activity, name)
    val toolbar = ZenneZoToolbar(activity, this)
    var webViewFlag = false

    init {
        // The saved background is reused only if it belongs to this activity; otherwise a new
        // frame is added to the activity and replaces it.
        val background = backgroundView?.takeIf { it.context === activity }
            ?: FrameLayout(activity).also {
                activity.addContentView(it, ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT))
                backgroundView = it
            }
        background.addView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(toolbar)
            // Height 0 with weight 1 lets the web view take all the space left under the toolbar.
            addView(FrameLayout(activity).apply { addView(webView) }, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        })
    }

    fun invokeFlag(flag: Boolean) {
        webViewFlag = flag
    }

    // When enabled: [flag] as by invokeFlag, [scale] as the page's initial scale, [value] logged at [level];
    // null when not enabled.
    fun invokeWithOptions(enabled: Boolean, flag: Boolean, level: Int, scale: Float, value: String): Any? =
        if (!enabled) null else {
            invokeFlag(flag)
            // setInitialScale takes a percentage: scale 1.5 becomes 150.
            webView.setInitialScale((scale * 100).toInt())
            // The logging call's result becomes the method's return value.
            ActionHelper.logAtLevel(ZenneZoLogger.instance, value, "value", level, value)
        }

    companion object {
        var backgroundView: ViewGroup? = null
    }
}
