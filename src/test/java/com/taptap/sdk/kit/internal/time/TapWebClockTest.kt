/*
 * Tests the web clock that lets pages read the SDK's time. load adds headers and registers a
 * TapSDKTime JavaScript interface. intercept serves the clock script only to allowed HTTPS hosts.
 * fetchInjectedDocument fetches a page and injects a script tag for it. A local HttpServer,
 * started fresh for each test, answers fixed paths; its anti-addiction config path reports a
 * server time an hour behind, so the clock's offset can be measured.
 */
package com.taptap.sdk.kit.internal.time

import android.webkit.WebView
import com.taptap.sdk.compliance.api.ConfigApi
import com.taptap.sdk.compliance.bean.UserAntiConfig
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class TapWebClockTest {

    private lateinit var server: HttpServer
    private lateinit var base: String
    /**
     * Sends no cookies and keeps none, so fetches run without cookie state.
     */
    private val noCookies = object : TapWebClock.CookieSink {
        override fun getCookie(url: String): String? = null
        override fun saveFromResponse(url: String, setCookies: List<String>) {}
    }

    @Before
    fun startServer() {
        // Port 0 lets the OS pick a free port; base is read back from the bound address after
        // start.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        fun answer(path: String, status: Int, type: String, body: ByteArray, location: String? = null) =
            server.createContext(path) { ex ->
                ex.responseHeaders.add("Content-Type", type)
                location?.let { ex.responseHeaders.add("Location", it) }
                // A length of -1 tells HttpServer there is no body, which the empty 302 answer
                // needs; any other body is sent with its exact length.
                ex.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
        answer("/page", 200, "text/html; charset=utf-8", "<html><head><title>t</title></head><body>hi</body></html>".toByteArray())
        answer("/moved", 302, "text/html", ByteArray(0), "/page")
        answer("/file.bin", 200, "application/octet-stream", ByteArray(300) { it.toByte() })
        // The server's now, in seconds, is 3600 s behind this machine, so the clock should run
        // 3,600,000 ms behind.
        val hourBehind = System.currentTimeMillis() / 1000 - 3600
        answer("/anti-addiction/v1/get-config-by-token", 200, "application/json",
            """{"success":true,"now":$hourBehind,"data":null}""".toByteArray())
        server.start()
        base = "http://127.0.0.1:${server.address.port}"
    }

    @After
    fun stopServer() = server.stop(0)

    @Test
    fun loadAddsUserAgentAndRegistersClockInterface() {
        val view = WebView(RuntimeEnvironment.getApplication())
        var loaded: Map<String, String>? = null
        // Without extra headers, load supplies the WebView's own user agent as User-Agent.
        TapWebClock.load(view, "https://app.alpha-one.example/") { _, headers -> loaded = headers }
        assertEquals(view.settings.userAgentString, loaded!!["User-Agent"])
        val clock = shadowOf(view).getJavascriptInterface("TapSDKTime") as TapTimeJavascriptInterface
        assertTrue(clock.now().toLong() > 0)

        // Given headers pass through unchanged: the lowercase user-agent key is kept and no second
        // User-Agent is added.
        TapWebClock.load(view, "https://app.alpha-one.example/", mapOf("user-agent" to "game")) { _, headers -> loaded = headers }
        assertEquals(mapOf("user-agent" to "game"), loaded)
    }

    @Test
    fun clockFollowsTheServersTimeFromItsLastAnswer() {
        val clock = TapTimeJavascriptInterface()
        // Before any server answer, the clock follows the device clock to within 1 s.
        assertTrue(System.currentTimeMillis() - clock.now().toLong() in 0..1000)

        System.setProperty("tapsdk.base_url", base)
        // The answer's now field moves the clock; the callbacks are empty because only that side
        // effect is checked.
        runBlocking {
            ConfigApi.fetchUserAntiConfig(object : TapTapCallback<UserAntiConfig> {
                override fun onSuccess(result: UserAntiConfig) {}
                override fun onFail(exception: TapTapException) {}
            })
        }
        // The clock now runs about an hour behind: 3,600,000 ms, plus up to 10 s for whole-second
        // rounding and test run time.
        assertTrue(System.currentTimeMillis() - clock.now().toLong() in 3_600_000..3_610_000)
    }

    @Test
    fun interceptServesClockScriptOnlyOnAllowedHttpsHosts() {
        val script = TapWebClock.intercept("https://app.alpha-one.example/__tapsdk_web_clock__.js")
        assertNotNull(script)
        assertTrue(script!!.data.bufferedReader().readText().contains("TapSDKTime"))
        // Plain http and a host outside the allowed list both get null.
        assertNull(TapWebClock.intercept("http://app.alpha-one.example/__tapsdk_web_clock__.js"))
        assertNull(TapWebClock.intercept("https://other.example/__tapsdk_web_clock__.js"))
    }

    @Test
    fun fetchInjectsHtmlBouncesRedirectsAndStreamsOtherBodies() {
        // The lambda answers true for every call, so the fetch goes ahead; the final call, which
        // leaves out the lambda and the cookie sink, gets null instead.
        val page = TapWebClock.fetchInjectedDocument("$base/page", emptyMap(), { true }, noCookies)!!
        assertTrue(page.html.contains("<script src=\"/__tapsdk_web_clock__.js\"></script>"))
        assertTrue(page.html.contains("<body>hi</body>"))

        // The redirect is not followed; it comes back as HTML holding the resolved target URL.
        val bounce = TapWebClock.fetchInjectedDocument("$base/moved", emptyMap(), { true }, noCookies)!!
        assertTrue(bounce.html.contains("$base/page"))

        // Bodies that are not HTML get no injection: the MIME type and all 300 bytes come back as
        // the server sent them.
        val file = TapWebClock.fetchInjectedDocument("$base/file.bin", emptyMap(), { true }, noCookies)!!
        assertEquals("application/octet-stream", file.mime)
        assertTrue(file.openBody().readBytes().contentEquals(ByteArray(300) { it.toByte() }))

        assertNull(TapWebClock.fetchInjectedDocument("$base/page", emptyMap()))
    }
}
