/*
 * Covers "upi", which the SDK hands to GenericActivity. GenericActivity opens the server's
 * /pay/{id} page with a VIEW intent, passing the result deep link as return_url. openProviderPage
 * pays up to that point, then stops both activities to model the player sitting in a browser. Each
 * test then marks the transaction paid on the server and brings GenericActivity back with
 * restart(), optionally after a new intent. For a checkout payment the return leads to
 * confirmation. For AUTO_DEBIT_ADD, the authCode in the returning link is sent to
 * /checkout/v1/authorize. Results are read from a RecordingListener.
 */
package com.taptap.payment.core

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.taptap.payment.core.api.TapTapPayment
import com.taptap.payment.core.api.pay
import com.taptap.payment.core.payments.GenericActivity
import com.taptap.payment.protocol.bean.PaymentMethodBean
import com.taptap.payment.protocol.bean.TapTapTransaction.TransactionState
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class GenericPaymentTest {

    private lateinit var game: ActivityController<Activity>
    private val server get() = PaymentTestServer.server
    /**
     * The deep link the provider page returns to. It is sent URL-encoded inside return_url, and
     * the manifest resolves it to GenericActivity.
     */
    private val resultUrl = "com.taptap.payment://com.taptap.sdk/generic/result"

    @Before
    fun start() {
        game = startGame()
        // signIn ignores its callbacks; the tests only need an account in place before pay().
        signIn(game.get())
    }

    /** Pays [type] with "upi" up to GenericActivity opening the provider's page; returns it and the listener. */
    private fun openProviderPage(type: PaymentMethodBean.Type): Triple<ActivityController<GenericActivity>, String, RecordingListener> {
        val listener = RecordingListener()
        TapTapPayment.pay(payInfo(game.get(), "upi", type), listener)
        // pay() works asynchronously, so this waits until the game has started GenericActivity.
        val started = awaitValue { shadowOf(game.get()).nextStartedActivity }
        assertEquals(GenericActivity::class.java.name, started.component?.className)
        val generic = Robolectric.buildActivity(GenericActivity::class.java, started).setup()

        val page = shadowOf(generic.get()).nextStartedActivity
        // The "order" extra carries the transaction id that the provider page URL and server calls
        // use.
        val id = started.getStringExtra("order")!!
        assertEquals(Intent.ACTION_VIEW, page.action)
        // Only the prefix is checked, so extra query parameters after return_url are allowed.
        assertTrue(page.dataString!!.startsWith("${server.baseUrl}/pay/$id?return_url=" + Uri.encode(resultUrl)))
        // the player is on the provider's page: the game is in the background
        generic.pause().stop()
        game.pause().stop()
        return Triple(generic, id, listener)
    }

    @Test
    fun checkoutOpensTheUrlAndConfirmsBackInTheForeground() {
        // upi maps to a provider flagged generic: availability asks the generic provider, as pay() does
        assertTrue(TapTapPayment.isPaymentMethodSupported("upi"))
        val (generic, id, listener) = openProviderPage(PaymentMethodBean.Type.CHECKOUT_PAYMENT)
        // Marked paid before the restart, because the confirmation happens when GenericActivity
        // comes back to the foreground.
        server.markTransactionPaid(id)
        generic.restart()
        awaitUntil { listener.done }

        // A paid checkout goes created, then process, then success, and GenericActivity finishes
        // itself.
        assertEquals(listOf("created", "process", "success"), listener.events)
        assertEquals(TransactionState.SUCCESS, listener.transaction?.status)
        assertTrue(generic.get().isFinishing)
    }

    @Test
    fun autoDebitAddSendsTheReturnedAuthCodeToAuthorize() {
        val (generic, id, listener) = openProviderPage(PaymentMethodBean.Type.AUTO_DEBIT_ADD)
        // The link the provider page opens when it returns, carrying the auth code as a query
        // parameter.
        val back = Intent(Intent.ACTION_VIEW, Uri.parse("$resultUrl?authCode=code-42"))
        val target = game.get().packageManager.resolveActivity(back, 0)!!.activityInfo
        assertEquals(GenericActivity::class.java.name, target.name)

        server.markTransactionPaid(id)
        // newIntent hands GenericActivity the return link before restart() brings it to the
        // foreground.
        generic.newIntent(back).restart()
        awaitUntil { listener.done }

        val authorize = server.lastRequest("/checkout/v1/authorize")!!.body
        assertEquals(id, authorize["transaction_id"]?.jsonPrimitive?.content)
        // The authCode from the return link is sent as params_nonce, together with the transaction
        // id.
        assertEquals("code-42", authorize["params_nonce"]?.jsonPrimitive?.content)
        assertEquals(listOf("created", "process", "success"), listener.events)
    }
}
