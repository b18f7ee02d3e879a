/*
 * Keeps one WebViewHost per game-object name, rebuilt when the current activity changes, and runs
 * actions on it on the UI thread: post returns at once, while call blocks its caller until the
 * action's result is in. openCustomTab and addAuthentication set up Custom Tabs and sign-ins for
 * the same activity.
 */
package zennezo.actions

import android.app.Activity
import android.content.Intent
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsService
import com.unity3d.player.UnityPlayer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference

// The engine's entry: runs actions on the UI thread of the game's activity (UnityPlayer.currentActivity), on
// hosts named after the game objects they report to; call waits for an action's value, post does not.
object ZenneZo {
    /**
     * A host built for an older activity is replaced by host(), never removed.
     */
    private val hosts = HashMap<String, WebViewHost>()

    /**
     * Read on every use, so actions follow whichever activity the engine reports now.
     */
    private val activity: Activity
        get() = UnityPlayer.currentActivity

    // Made on first use, and again for a new activity.
    private fun host(name: String) = hosts[name]?.takeIf { it.webView.context === activity }
        ?: WebViewHost(activity, name).also { hosts[name] = it }

    @JvmStatic
    fun post(name: String, action: (WebViewHost) -> Any?) = post { action(host(name)) }

    @JvmStatic
    fun call(name: String, action: (WebViewHost) -> Any?): Any? = call { action(host(name)) }

    @JvmStatic
    fun post(action: () -> Any?) = activity.runOnUiThread { action() }

    @JvmStatic
    fun call(action: () -> Any?): Any? {
        val result = AtomicReference<Any?>()
        // The latch starts at one and is handed to the signal; call returns only when it reaches
        // zero, then reads the result.
        val latch = CountDownLatch(1)
        val signal = RunAndSignal(result, action, latch)
        activity.runOnUiThread { signal() }
        latch.await()
        return result.get()
    }

    // Opens [url] in a Custom Tab of the browser that offers the service, once bound to it.
    @JvmStatic
    fun openCustomTab(url: String, toolbarColor: Long?) {
        // The first service that answers the Custom Tabs connection intent is used; with none, an
        // error is logged and nothing opens.
        val service = activity.packageManager
            .queryIntentServices(Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION), 0).firstOrNull()
            ?: return ZenneZoLogger.instance.error("No Custom Tabs service to open $url")
        // The state starts with launchPending true, and the tab-shown event clears it.
        CustomTabsClient.bindCustomTabsService(activity, service.serviceInfo.packageName,
            CustomTabsConnection(CustomTabsState(activity, url, toolbarColor).apply { launchPending = true }))
    }

    // A sign-in at [url] that StartAuthentication(name) starts; its result goes to the game object [name].
    @JvmStatic
    fun addAuthentication(name: String, url: String) {
        // A second registration under the same name replaces the first.
        HandlerRegistry.instance.handlers[name] = AuthenticationHandler(activity, name, url)
    }
}
