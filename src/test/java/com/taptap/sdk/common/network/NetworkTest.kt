package com.taptap.sdk.common.network

import android.app.Activity
import com.sun.net.httpserver.HttpServer
import com.taptap.sdk.base.network.annotation.RequiresAuthorization
import com.taptap.sdk.common.network.throwable.ApiErr
import com.taptap.sdk.common.network.throwable.TapNetworkException
import com.taptap.sdk.core.TapTapSdk
import com.taptap.sdk.core.TapTapSdkOptions
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.extensions.getBaseUrl
import com.taptap.sdk.login.TapTapAccount
import com.taptap.sdk.login.api.LoginService
import com.taptap.sdk.servicemanager.ServiceManager
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import retrofit2.http.GET
import retrofit2.http.Path
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class NetworkTest {

    @RequiresAuthorization
    interface Api {
        @GET("/answer/{name}")
        suspend fun answer(@Path("name") name: String): JsonObject
    }

    private lateinit var server: HttpServer
    private lateinit var api: Api
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Before
    fun start() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/answer/") { ex ->
            val auth = ex.requestHeaders.getFirst("Authorization").orEmpty()
            fun error(error: String, code: Int = 0) = """{"success":false,"now":1,"data":{"code":$code,"error":"$error","msg":"m"}}"""
            val (status, body) = when (ex.requestURI.path.substringAfterLast('/')) {
                "ok" -> 200 to """{"success":true,"now":1,"data":{"auth":"$auth"}}"""
                "time" -> 400 to error("invalid_time")
                "business" -> 400 to error("business_error", 42)
                "client" -> 400 to error("invalid_client")
                "flagged" -> 200 to error("not_found")
                else -> 401 to error("access_denied")
            }
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        System.setProperty("tapsdk.base_url", "http://127.0.0.1:${server.address.port}/")
        TapTapSdk.init(activity, TapTapSdkOptions("client", "token", 1))
        api = provideRetrofitWithLog(getBaseUrl(), true).create(Api::class.java)
    }

    @After
    fun stop() {
        System.clearProperty("tapsdk.base_url")
        server.stop(0)
    }

    private fun errorOf(name: String): TapNetworkException = runBlocking {
        try {
            api.answer(name)
            fail("no error for $name")
            throw AssertionError()
        } catch (e: TapNetworkException) {
            e
        }
    }

    @Test
    fun errorAnswersMapToApiErr() {
        assertEquals(ApiErr.INVALID_TIME, errorOf("time").err?.apiErr)
        assertEquals(ApiErr.ERROR_BUSINESS_ERROR, errorOf("business").err?.apiErr)
        assertEquals(42, errorOf("business").err?.code)
        assertEquals(ApiErr.INVALID_CLIENT, errorOf("client").err?.apiErr)
        assertEquals(ApiErr.UNKNOWN_ERROR("not_found"), errorOf("flagged").err?.apiErr)
        assertEquals(ApiErr.UNKNOWN_ERROR("access_denied"), errorOf("denied").err?.apiErr)
        assertEquals("m", errorOf("denied").err?.msg)
    }

    @Test
    fun signedInRequestsCarryTheAccountToken() {
        val login = ServiceManager.getService(LoginService::class.java)!!
        login.logout()
        assertEquals("", runBlocking { api.answer("ok") }["auth"]?.jsonPrimitive?.content)

        login.loginWithScopes(activity, arrayOf("basic_info"), object : TapTapCallback<TapTapAccount> {
            override fun onSuccess(result: TapTapAccount) {}
            override fun onFail(exception: TapTapException) {}
        }, TapTapAccount::class.java)

        val token = login.currentTapAccount?.sdkToken?.accessToken
        assertEquals("Bearer $token", runBlocking { api.answer("ok") }["auth"]?.jsonPrimitive?.content)
    }
}
