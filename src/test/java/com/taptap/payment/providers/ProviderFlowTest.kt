package com.taptap.payment.providers

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.taptap.payment.core.api.TapTapPayment
import com.taptap.payment.core.api.TapTapPaymentListener
import com.taptap.payment.core.api.bean.TapTapPayInfoBean
import com.taptap.payment.core.api.pay
import com.taptap.payment.protocol.bean.PaymentBusinessType
import com.taptap.payment.protocol.bean.PaymentMethodBean
import com.taptap.payment.protocol.bean.TapTapPriceBean
import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.sdk.core.TapTapSdk
import com.taptap.sdk.core.TapTapSdkOptions
import java.time.Duration
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubserver.StubServer

/**
 * A game's side of a provider payment: the stand-in server, the SDK started from the game's
 * activity, TapTapPayment.pay with a listener, and the provider screens the SDK starts.
 */
abstract class ProviderFlowTest {

    protected val server get() = Companion.server
    protected lateinit var game: ActivityController<Activity>
    protected val app get() = RuntimeEnvironment.getApplication()

    companion object {
        /** One server for all tests: the SDK keeps the base URL it first read. */
        val server = StubServer()
        private val baseUrl by lazy { server.start() }
    }

    @Before
    fun startSdk() {
        System.setProperty("tapsdk.base_url", baseUrl)
        game = Robolectric.buildActivity(Activity::class.java).setup()
        TapTapSdk.init(game.get(), TapTapSdkOptions("providers_client", "providers_token", 1))
    }

    /** What reached the game's listener. */
    class Outcome : TapTapPaymentListener {
        @Volatile var success: TapTapTransaction? = null
        @Volatile var failure: PaymentException? = null
        override fun onCreated(transaction: TapTapTransaction) {}
        override fun onProcess(transaction: TapTapTransaction) {}
        override fun onSuccess(transaction: TapTapTransaction) { success = transaction }
        override fun onFailure(transaction: TapTapTransaction?, e: PaymentException) { failure = e }
    }

    /** A game pays 0.99 USD with [method]: the SDK creates the trade and runs its provider. */
    protected fun pay(
        method: String,
        type: PaymentMethodBean.Type = PaymentMethodBean.Type.CHECKOUT_PAYMENT,
        hash: String? = null,
        params: Any? = null,
    ) = Outcome().also {
        val price = TapTapPriceBean(amount = 9900, currency = "USD", formatPrice = "$0.99")
        TapTapPayment.pay(
            TapTapPayInfoBean(game.get(), null, "ref_${System.nanoTime()}", PaymentBusinessType.DEFAULT,
                method, type, hash, params, price, "100 Coins", null),
            it
        )
    }

    /** Runs the main looper (and its clock) until [value] gives something, at most 20 s. */
    protected fun <T : Any> await(value: () -> T?): T {
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            value()?.let { return it }
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    /** The next activity the SDK (or a stand-in) starts. */
    protected fun started(): Intent = await { shadowOf(app).nextStartedActivity }

    /** Creates, starts and resumes the activity [intent] names, as Android would. */
    protected fun launch(intent: Intent): ActivityController<Activity> {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup()
    }

    /** The nonce (or auth code) that the SDK authorized the last trade with. */
    protected fun authorizedNonce(): String = await {
        server.lastRequest("/checkout/v1/authorize")?.body
            ?.takeIf { it["transaction_id"]?.jsonPrimitive?.content == server.lastTransactionId() }
    }["params_nonce"]!!.jsonPrimitive.content

    /** Marks the last trade paid on the stand-in server, which only a test can do. */
    protected fun markPaid() = server.markTransactionPaid(server.lastTransactionId()!!)
}
