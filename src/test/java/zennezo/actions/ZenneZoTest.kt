/*
 * Tests the ZenneZo web-view plugin through its post and call entry points, which take a view name
 * such as web or no name for global actions. Each test sets UnityPlayer.currentActivity to a fresh
 * Activity as the activity the plugin works in. Messages the plugin sends back to the engine are
 * read from the UnityPlayer log tag. The helpers reach the host and its WebView, load URLs, and
 * build a back/forward history through Robolectric's WebView shadow.
 */
package zennezo.actions

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.AndroidRuntimeException
import android.util.Log
import android.view.View
import android.webkit.HttpAuthHandler
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import androidx.browser.customtabs.CustomTabsService
import androidx.browser.customtabs.CustomTabsSessionToken
import com.onevcat.zennezo.ZenneZoAuthenticationActivity
import com.unity3d.player.UnityPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ZenneZoTest {
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UnityPlayer.currentActivity = activity
    }

    /**
     * call with a lambda hands back whatever the lambda returns, here the host itself.
     */
    private fun host() = ZenneZo.call("web") { it } as WebViewHost
    private fun url() = ZenneZo.call("web", GetUrl)
    private fun load(url: String) = ZenneZo.post("web") { it.webView.loadUrl(url) }
    /**
     * Pushing the entries and then going back leaves the view on the second-to-last URL with one
     * entry ahead; for m1, m2 the view is on m1 with m2 forward.
     */
    private fun history(webView: WebView, vararg urls: String) {
        urls.forEach { shadowOf(webView).pushEntryToHistory(it) }
        webView.goBack()
    }
    private fun engineMessages() = ShadowLog.getLogsForTag("UnityPlayer").map { it.msg }

    @Test
    fun domainsDecideWhatLoadsAndForwardFollowsThePopUpFirst() {
        load("https://a.example/1")
        ZenneZo.post("web", AddDomain("b.example"))
        // Once a domain list exists, c.example is blocked: the page stays on a.example/1 and the
        // engine gets ShouldZenneZoHandleRequest with the URL as JSON, slashes escaped.
        load("https://c.example/")
        assertEquals("https://a.example/1", url())
        assertEquals("web.ShouldZenneZoHandleRequest: {\"url\":\"https:\\/\\/c.example\\/\"}", engineMessages().last())
        load("https://www.b.example/2")
        assertEquals("https://www.b.example/2", url())
        ZenneZo.post("web", RemoveDomain("b.example"))
        // With the list empty again every URL loads, as the first load did.
        load("https://c.example/")
        assertEquals("https://c.example/", url())

        val webView = host().webView
        history(webView, "https://a.example/m1", "https://a.example/m2")
        assertEquals(true, ZenneZo.call("web", CanGoForward))
        // Each call builds a fresh message carrying a WebViewTransport, as onCreateWindow expects.
        val popUp = { Message.obtain(Handler(Looper.getMainLooper())).apply { obj = webView.WebViewTransport() } }
        // Pop-ups are refused until multiple windows are enabled; after that onCreateWindow opens
        // a nested WebView.
        assertFalse(webView._webChromeClient.onCreateWindow(webView, false, true, popUp()))
        ZenneZo.post("web", EnableMultipleWindows(true))
        assertTrue(webView.settings.supportMultipleWindows())
        assertTrue(webView._webChromeClient.onCreateWindow(webView, false, true, popUp()))
        val nested = webView.nativeNavigator.nestedWebView!!
        history(nested, "https://a.example/p1", "https://a.example/p2")
        // Forward acts on the nested pop-up first while it can go forward, leaving the main view
        // on m1 and still able to go forward.
        ZenneZo.post("web", GoForward)
        assertEquals("https://a.example/p2", nested.url)
        assertEquals("https://a.example/m1", url())
        assertEquals(true, ZenneZo.call("web", CanGoForward))

        // Closing the window detaches the nested view, so the next forward moves the main view to
        // m2, its last entry.
        webView._webChromeClient.onCloseWindow(nested)
        assertNull(nested.parent)
        ZenneZo.post("web", GoForward)
        assertEquals("https://a.example/m2", url())
        assertEquals(false, ZenneZo.call("web", CanGoForward))
    }

    @Test
    fun appearanceReachesWebViewBackgroundAndToolbar() {
        // Colour components are floats from 0 to 1 in RGBA order: (1,0,0,1) is opaque red and
        // (0,0,1,1) is opaque blue.
        ZenneZo.post("web", SetBackgroundColor(1f, 0f, 0f, 1f))
        ZenneZo.post("web", SetViewBackgroundColor(0f, 0f, 1f, 1f))
        ZenneZo.post("web", SetTitle("Shop"))
        ZenneZo.post("web", SetNavigationButtonsShow(false))
        ZenneZo.post("web", SetOverScrollMode(false))
        val host = host()
        // The background colour reaches both the WebView and the shared backgroundView, while the
        // view background colour reaches the toolbar.
        assertEquals(Color.RED, shadowOf(host.webView).backgroundColor)
        assertEquals(Color.RED, (WebViewHost.backgroundView!!.background as ColorDrawable).color)
        assertEquals(Color.BLUE, (host.toolbar.background as ColorDrawable).color)
        assertEquals("Shop", host.toolbar.title)
        val buttons = (0 until host.toolbar.childCount).map { host.toolbar.getChildAt(it) }.filterIsInstance<Button>()
        // Hiding the navigation buttons sets both toolbar Buttons to GONE.
        assertEquals(listOf(View.GONE, View.GONE), buttons.map { it.visibility })
        assertEquals(View.OVER_SCROLL_NEVER, host.webView.overScrollMode)
        assertEquals(View.VISIBLE, host.toolbar.visibility)
        ZenneZo.post("web", SetVisibility(false))
        assertEquals(View.GONE, host.toolbar.visibility)
    }

    @Test
    fun settingsAndFlagsReachWhatTheyName() {
        val host = host()
        val answers = mutableListOf<String>()
        val auth = object : HttpAuthHandler() {
            override fun cancel() { answers += "cancel" }
            override fun proceed(username: String, password: String) { answers += "$username:$password" }
        }
        val client = shadowOf(host.webView).webViewClient
        // By default an HTTP auth request is cancelled; once pop-ups for it are allowed, a
        // credentials dialog is shown instead.
        client.onReceivedHttpAuthRequest(host.webView, auth, "a.example", "realm")
        assertEquals(listOf("cancel"), answers)
        ZenneZo.post("web", SetAllowHttpAuthPopUp(true))
        client.onReceivedHttpAuthRequest(host.webView, auth, "a.example", "realm")
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)

        // InvokeFlagAction sets the host flag and SetWebViewFlag clears it; SetFlagAction, posted
        // without a view name, sets the global WebViewGlobals.flag.
        ZenneZo.post("web", InvokeFlagAction)
        assertTrue(host.webViewFlag)
        ZenneZo.post("web", SetWebViewFlag(false))
        assertFalse(host.webViewFlag)
        ZenneZo.post(SetFlagAction(true))
        assertTrue(WebViewGlobals.flag)
        // InvokeWithOptions sets the flag again and logs its message at the given level under the
        // ZenneZo tag.
        assertNotNull(ZenneZo.call("web", InvokeWithOptions(true, Log.WARN, 1.5f, "options")))
        assertTrue(host.webViewFlag)
        assertTrue(ShadowLog.getLogsForTag("ZenneZo").any { it.type == Log.WARN && it.msg == "options" })
    }

    @Test
    fun customTabsNeedAServiceAndOpenThePendingUrlOnceConnected() {
        // Custom tabs count as available only once some service answers the connection action.
        assertEquals(false, ZenneZo.call(IsCustomTabsAvailable))
        val browser = ComponentName("com.browser", "com.browser.Tabs")
        shadowOf(activity.packageManager).apply {
            addServiceIfNotPresent(browser)
            addIntentFilterForService(browser, IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION))
        }
        assertEquals(true, ZenneZo.call(IsCustomTabsAvailable))
        // Binding that component returns the Tabs binder, so the client can connect.
        shadowOf(activity.application).setComponentNameAndServiceForBindService(browser, Tabs().onBind(Intent()))

        ZenneZo.openCustomTab("https://a.example/tab", 0xFF00FF00)
        // openCustomTab waits for the service connection, so nothing starts until the main looper
        // runs.
        assertNull(shadowOf(activity).nextStartedActivity)
        shadowOf(Looper.getMainLooper()).idle()
        val tab = shadowOf(activity).nextStartedActivity
        assertEquals(Uri.parse("https://a.example/tab"), tab.data)
        // 0xFF00FF00 is opaque green and is sent as the toolbar colour extra; the session extra
        // ties the tab to the connected session.
        assertEquals(Color.GREEN, tab.getIntExtra("android.support.customtabs.extra.TOOLBAR_COLOR", 0))
        assertTrue(tab.extras!!.containsKey("android.support.customtabs.extra.SESSION"))
    }

    @Test
    fun authenticationStartsTheRegisteredHandlerAndReportsItsRedirect() {
        ZenneZo.addAuthentication("login", "https://auth.example/sign-in")
        // A name that was never registered starts nothing.
        ZenneZo.post(StartAuthentication("nobody"))
        assertNull(shadowOf(activity).nextStartedActivity)
        ZenneZo.post(StartAuthentication("login"))
        val started = shadowOf(activity).nextStartedActivity
        val id = HandlerRegistry.instance.handlers["login"]!!.handlerId
        assertEquals(ZenneZoAuthenticationActivity::class.java.name, started.component!!.className)
        // The registry's handler id is passed along so the authentication activity can find its
        // handler.
        assertEquals(id, started.getStringExtra("com.zennezo.ZenneZoProxyActivity.handlerId"))

        val auth = Robolectric.buildActivity(ZenneZoAuthenticationActivity::class.java, started).setup()
        // The activity opens the sign-in URL; a redirect delivered through onNewIntent is reported
        // to the engine under the handler name, finishes the activity and removes the handler from
        // HandlerMap.
        assertEquals(Uri.parse("https://auth.example/sign-in"), shadowOf(auth.get()).nextStartedActivity.data)
        auth.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("game://signed-in?code=7")))
        assertEquals("login.ZenneZoAuthenticationFinished: game://signed-in?code=7", engineMessages().last())
        assertTrue(auth.get().isFinishing)
        assertFalse(HandlerMap.handlers.containsKey(id))
    }

    @Test
    @Config(shadows = [NoWebView::class])
    fun prepareWebViewLogsWhenThereIsNoWebView() {
        // With the shadow making getDefaultUserAgent throw, PrepareWebView must log an error that
        // ends with the exception message instead of letting the exception escape.
        ZenneZo.call(PrepareWebView)
        assertTrue(ShadowLog.getLogsForTag("ZenneZo").any {
            it.type == Log.ERROR && it.msg.startsWith("Exception when preparing web view") && it.msg.endsWith("none")
        })
    }

    @Implements(WebSettings::class)
    class NoWebView {
        companion object {
            @JvmStatic
            @Implementation
            fun getDefaultUserAgent(context: Context): String = throw AndroidRuntimeException("none")
        }
    }

    /**
     * A minimal CustomTabsService whose binder the bind call returns; every method reports
     * success, so a session can be made.
     */
    class Tabs : CustomTabsService() {
        override fun warmup(flags: Long) = true
        override fun newSession(sessionToken: CustomTabsSessionToken) = true
        override fun mayLaunchUrl(s: CustomTabsSessionToken, url: Uri?, extras: Bundle?, others: List<Bundle>?) = true
        override fun extraCommand(commandName: String, args: Bundle?): Bundle? = null
        override fun updateVisuals(s: CustomTabsSessionToken, bundle: Bundle?) = true
        override fun requestPostMessageChannel(s: CustomTabsSessionToken, postMessageOrigin: Uri) = true
        override fun postMessage(s: CustomTabsSessionToken, message: String, extras: Bundle?) = 0
        override fun validateRelationship(s: CustomTabsSessionToken, relation: Int, origin: Uri, extras: Bundle?) = true
        override fun receiveFile(s: CustomTabsSessionToken, uri: Uri, purpose: Int, extras: Bundle?) = true
    }
}
