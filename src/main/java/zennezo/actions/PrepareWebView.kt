/*
 * Loads WebView early by asking for its default user agent, and logs any exception as an error
 * instead of throwing it.
 */
package zennezo.actions

import android.webkit.WebSettings
import com.unity3d.player.UnityPlayer

object PrepareWebView : () -> Unit {
    override fun invoke() {
        try {
            // The value is discarded; reading it only forces ZenneZoInternal to initialize before
            // the web view is touched.
            ZenneZoInternal.sdkVersion
            // The returned agent string is unused; the call only makes the system load the WebView
            // implementation.
            WebSettings.getDefaultUserAgent(UnityPlayer.currentActivity)
        } catch (e: Exception) {
            ZenneZoLogger.instance.error(
                "Exception when preparing web view. This usually means there is no web " +
                        "view on the device and the whole ZenneZo won't work. " +
                        e.message
            )
        }
    }
}
