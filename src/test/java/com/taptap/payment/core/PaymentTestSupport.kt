/*
 * Shared setup for the Robolectric payment tests. The first access to PaymentTestServer starts one
 * StubServer and publishes its URL before startGame() initialises the SDK. signIn and
 * createTransaction prepare an account and a server-side transaction. awaitUntil and awaitValue
 * drive the main looper while background HTTP work completes. RecordingListener and GamePayment
 * let a test watch and decide the outcome of a payment.
 */
package com.taptap.payment.core

import android.app.Activity
import android.os.Looper
import com.taptap.payment.core.api.TapTapPaymentListener
import com.taptap.payment.core.api.bean.TapTapPayInfoBean
import com.taptap.payment.protocol.IPayment
import com.taptap.payment.protocol.bean.PaymentBusinessType
import com.taptap.payment.protocol.bean.PaymentMethodBean
import com.taptap.payment.protocol.bean.ProcessPaymentParamsBean
import com.taptap.payment.protocol.bean.TapTapPriceBean
import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.bean.TradeCreationParams
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.sdk.core.TapTapSdk
import com.taptap.sdk.core.TapTapSdkOptions
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.login.api.LoginService
import com.taptap.sdk.servicemanager.ServiceManager
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubserver.StubServer

/** One stand-in server for the whole test run: the SDK keeps the base URL it first used. */
object PaymentTestServer {
    /**
     * `by lazy` starts the server once, on first access, and sets tapsdk.base_url in the same
     * step, so any later read of the property sees this server.
     */
    val server: StubServer by lazy { StubServer().also { System.setProperty("tapsdk.base_url", it.start()) } }
}

/** What a game does first: its activity starts the SDK against the stand-in server. */
fun startGame(): ActivityController<Activity> {
    // Touching the lazy property here makes sure the base URL is set before TapTapSdk.init below
    // runs.
    PaymentTestServer.server
    val game = Robolectric.buildActivity(Activity::class.java).setup()
    TapTapSdk.init(game.get(), TapTapSdkOptions("stub_client", "stub_token", 1))
    return game
}

/**
 * Throws if no LoginService is registered.
 */
val loginService: LoginService get() = ServiceManager.getService(LoginService::class.java)!!

/**
 * Both callbacks do nothing. Callers check the account themselves or wait on a later outcome.
 */
fun signIn(activity: Activity) = loginService.loginWithScopes(activity, arrayOf("basic_info"), object : TapTapCallback<String> {
    override fun onSuccess(result: String) {}
    override fun onFail(exception: TapTapException) {}
}, String::class.java)

/** Runs the main looper (and its clock) until [done], as the app's main thread would. */
fun awaitUntil(seconds: Long = 20, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (!done()) {
        if (System.currentTimeMillis() > end) fail("timed out")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(20)
    }
}

/** As [awaitUntil], until [value] gives non-null; returns that value. */
fun <T : Any> awaitValue(value: () -> T?): T {
    var result: T? = null
    awaitUntil { value()?.also { result = it } != null }
    return result!!
}

/**
 * Same price as checkoutParams. Defaults to CHECKOUT_PAYMENT, while GenericPaymentTest also passes
 * AUTO_DEBIT_ADD.
 */
fun payInfo(activity: Activity, method: String, type: PaymentMethodBean.Type = PaymentMethodBean.Type.CHECKOUT_PAYMENT) =
    TapTapPayInfoBean(
        activity, null, "ref-${System.nanoTime()}", PaymentBusinessType.GAME, method, type, null, null,
        TapTapPriceBean(amount = 990, currency = "USD", formatPrice = "$9.90"), "A bag of gems", "extra",
    )

/** A transaction made by the game's own server (POST /checkout/v1/create), for paying it later. */
fun createTransaction(method: String = "wechat_pay_app"): String {
    val c = URL("${PaymentTestServer.server.baseUrl}/checkout/v1/create").openConnection() as HttpURLConnection
    c.requestMethod = "POST"
    c.doOutput = true
    c.setRequestProperty("Authorization", "Bearer game-server")
    c.outputStream.use {
        it.write("""{"reference_order_id":"ref-${System.nanoTime()}","method":"$method","price":{"amount":990,"currency":"USD"}}""".toByteArray())
    }
    val data = Json.parseToJsonElement(c.inputStream.use { it.readBytes().decodeToString() }).jsonObject["data"]!!
    return data.jsonObject["transaction"]!!.jsonObject["transaction_id"]!!.jsonPrimitive.content
}

class RecordingListener : TapTapPaymentListener {
    val events = CopyOnWriteArrayList<String>()
    @Volatile var transaction: TapTapTransaction? = null
    @Volatile var error: PaymentException? = null
    /**
     * True after either terminal callback, whichever comes first.
     */
    val done get() = "success" in events || "failure" in events

    override fun onCreated(transaction: TapTapTransaction) { events += "created" }
    override fun onProcess(transaction: TapTapTransaction) { events += "process" }
    override fun onSuccess(transaction: TapTapTransaction) { this.transaction = transaction; events += "success" }
    override fun onFailure(transaction: TapTapTransaction?, e: PaymentException) {
        this.transaction = transaction
        error = e
        events += "failure"
    }
}

/** A game's own provider for the "wechat_pay" methods: [pay] decides the outcome of processPayment. */
class GamePayment(private val pay: (TapTapTransaction) -> Result<TapTapTransaction>) : IPayment {
    override val provider = "wechat_pay"
    override fun register(activity: Activity) {}
    override suspend fun getTradeCreationParams() = TradeCreationParams(null, null)
    /**
     * The lambda's Result is returned as is, so a test decides success or the exact failure the
     * listener gets.
     */
    override suspend fun processPayment(transaction: TapTapTransaction, params: ProcessPaymentParamsBean) = pay(transaction)
}
