package com.taptap.payment.providers

import android.app.Activity
import android.content.Intent
import com.taptap.payment.core.PaymentTestServer
import com.taptap.payment.core.RecordingListener
import com.taptap.payment.core.api.TapTapPayment
import com.taptap.payment.core.api.pay
import com.taptap.payment.core.awaitValue
import com.taptap.payment.core.payInfo
import com.taptap.payment.core.startGame
import com.taptap.payment.protocol.bean.PaymentMethodBean
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * A game's side of a provider payment: the SDK started against the stand-in server, a pay call
 * with a listener, and the provider screens that the SDK (or a billing stand-in) starts.
 */
abstract class ProviderFlowTest {

    protected val server get() = PaymentTestServer.server
    protected lateinit var game: ActivityController<Activity>
    protected val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun startSdk() {
        game = startGame()
    }

    /** A game pays with [method]: the SDK signs in if needed, creates the trade and runs its provider. */
    protected fun pay(
        method: String,
        type: PaymentMethodBean.Type = PaymentMethodBean.Type.CHECKOUT_PAYMENT,
        hash: String? = null,
        params: Any? = null,
    ) = RecordingListener().also {
        TapTapPayment.pay(payInfo(game.get(), method, type).copy(methodHash = hash, methodParams = params), it)
    }

    protected fun RecordingListener.failure() = awaitValue { error }

    protected fun RecordingListener.paid() = awaitValue { transaction?.takeIf { "success" in events } }

    /** The next activity that the SDK (or a stand-in) starts. */
    protected fun started(): Intent = awaitValue { shadowOf(app).nextStartedActivity }

    /** Creates, starts and resumes the activity [intent] names, as Android would. */
    protected fun launch(intent: Intent): ActivityController<Activity> {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup()
    }

    /** The nonce (or auth code) that the SDK authorized the last trade with. */
    protected fun authorizedNonce(): String = awaitValue {
        server.lastRequest("/checkout/v1/authorize")?.body
            ?.takeIf { it["transaction_id"]?.jsonPrimitive?.content == server.lastTransactionId() }
    }["params_nonce"]!!.jsonPrimitive.content

    /** Marks the last trade paid on the stand-in server, which only a test can do. */
    protected fun markPaid() = server.markTransactionPaid(server.lastTransactionId()!!)
}
