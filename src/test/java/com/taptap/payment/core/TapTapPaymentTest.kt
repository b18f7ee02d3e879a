/*
 * Calls the TapTapPayment API directly, without UI, against the shared StubServer. It covers
 * paying a new trade from payInfo, paying an existing transaction by id, method support, confirm
 * and cancel, and INetReq.authorOrder. Each test starts a game and signs in. A test that registers
 * a GamePayment controls processPayment, and @After re-registers the ServiceManager providers.
 * Outcomes are read from RecordingListener events and from the requests and transaction state the
 * server recorded.
 */
package com.taptap.payment.core

import android.app.Activity
import com.taptap.payment.core.api.TapTapPayment
import com.taptap.payment.core.api.bean.TapTapQueryInfoRequestBean
import com.taptap.payment.core.api.pay
import com.taptap.payment.protocol.INetReq
import com.taptap.payment.protocol.IPayment
import com.taptap.payment.protocol.bean.TapTapTransaction.TransactionState
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.sdk.servicemanager.ServiceManager
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class TapTapPaymentTest {

    private lateinit var game: Activity
    private val server: StubServer get() = PaymentTestServer.server
    /**
     * Marks the transaction paid during processPayment, so the confirmation that follows finds it
     * paid.
     */
    private val paidByGame = GamePayment { tx -> server.markTransactionPaid(tx.transactionId); Result.success(tx) }

    @Before
    fun start() {
        game = startGame().get()
        signIn(game)
    }

    @After
    fun restoreProviders() {
        ServiceManager.getServices(IPayment::class.java).forEach { TapTapPayment.registerPayment(it) }
    }

    /**
     * Pays an existing transaction by id and blocks until the listener sees success or failure.
     */
    private fun payExisting(transactionId: String) = RecordingListener().also {
        TapTapPayment.pay(game, TapTapQueryInfoRequestBean(transactionId), it)
        awaitUntil { it.done }
    }

    @Test
    fun registeredGamePaymentIsPickedAndItsResultDecides() {
        val cancel = PaymentException(ErrorCode.PAYMENT_CANCEL, "player closed the page")
        TapTapPayment.registerPayment(GamePayment { Result.failure(cancel) })
        val cancelled = RecordingListener()
        TapTapPayment.pay(payInfo(game, "wechat_pay_app"), cancelled)
        awaitUntil { cancelled.done }
        assertEquals(listOf("created", "process", "failure"), cancelled.events)
        // The listener gets the very exception the provider returned.
        assertEquals(cancel, cancelled.error)

        // Registering again for the same provider takes the place of the cancelling one.
        TapTapPayment.registerPayment(paidByGame)
        val paid = RecordingListener()
        TapTapPayment.pay(payInfo(game, "wechat_pay_app"), paid)
        awaitUntil { paid.done }
        assertEquals(listOf("created", "process", "success"), paid.events)
    }

    @Test
    fun payExistingTransactionConfirmsOnlyOncePaid() {
        TapTapPayment.registerPayment(GamePayment { Result.success(it) })
        val id = createTransaction()

        val unpaid = payExisting(id)
        // Paying an existing id skips "created". While the transaction is unpaid, confirmation
        // fails with PAYMENT_FAILED.
        assertEquals(listOf("process", "failure"), unpaid.events)
        assertEquals(ErrorCode.PAYMENT_FAILED, unpaid.error?.code)
        assertTrue(unpaid.error!!.message!!.startsWith("Confirm Transaction Failed"))

        server.markTransactionPaid(id)
        val paid = payExisting(id)
        // Once the transaction is paid, the listener gets only "success", with neither "created"
        // nor "process".
        assertEquals(listOf("success"), paid.events)
        assertEquals(TransactionState.SUCCESS, paid.transaction?.status)
        assertEquals(id, paid.transaction?.transactionId)
    }

    @Test
    fun payInfoSignsInCreatesTheTradeAndPays() {
        loginService.logout()
        TapTapPayment.registerPayment(paidByGame)
        val listener = RecordingListener()
        TapTapPayment.pay(payInfo(game, "wechat_pay_app"), listener)
        awaitUntil { listener.done }

        // pay() with payInfo signs the player in itself after logout, unlike paying an existing id
        // below.
        assertNotNull(loginService.currentTapAccount)
        assertEquals(listOf("created", "process", "success"), listener.events)
        val created = server.lastRequest("/checkout/v1/create")!!.body
        assertEquals("wechat_pay_app", created["method"]?.jsonPrimitive?.content)
        // The trade the listener reports is the last one the server created.
        assertEquals(listener.transaction?.transactionId, server.lastTransactionId())
    }

    @Test
    fun serverErrorsReachTheListenerAsPaymentErrors() {
        assertEquals(ErrorCode.ORDER_NOT_FOUND, payExisting("tx_unknown").error?.code)

        val unsupported = RecordingListener()
        TapTapPayment.pay(payInfo(game, "no_such_method"), unsupported)
        awaitUntil { unsupported.done }
        assertEquals(ErrorCode.NOT_SUPPORT_PAYMENT, unsupported.error?.code)
        // An unknown method fails before any transaction exists, so the listener gets null.
        assertNull(unsupported.transaction)

        loginService.logout()
        // Paying an existing id while logged out fails with NOT_LOGIN instead of signing in.
        assertEquals(ErrorCode.NOT_LOGIN, payExisting(createTransaction()).error?.code)
    }

    @Test
    fun methodSupportedOnlyWhenMappedToARegisteredProvider() {
        TapTapPayment.registerPayment(GamePayment { Result.success(it) })
        assertTrue(TapTapPayment.isPaymentMethodSupported("wechat_pay_app"))
        // Method names match regardless of case.
        assertTrue(TapTapPayment.isPaymentMethodSupported("WECHAT_PAY_APP"))
        assertFalse(TapTapPayment.isPaymentMethodSupported("no_such_method"))
    }

    @Test
    fun confirmAndCancelTransaction() = runBlocking {
        val paid = createTransaction()
        server.markTransactionPaid(paid)
        assertTrue(TapTapPayment.confirmTransaction(null, paid, null).getOrThrow())
        // Cancelling a paid transaction fails with PAYMENT_ALREADY_PAID.
        val alreadyPaid = TapTapPayment.cancelTransaction(null, paid, null).exceptionOrNull() as PaymentException
        assertEquals(ErrorCode.PAYMENT_ALREADY_PAID, alreadyPaid.code)

        val open = createTransaction()
        assertTrue(TapTapPayment.cancelTransaction(null, open, null).getOrThrow())
        // Cancelling an unpaid transaction sets its server status to the FAILURE code.
        assertEquals(TransactionState.FAILURE.code, server.transaction(open)!!["status"]!!.jsonPrimitive.int)

        val unknown = TapTapPayment.confirmTransaction(null, "tx_unknown", null).exceptionOrNull() as PaymentException
        assertEquals(ErrorCode.ORDER_NOT_FOUND, unknown.code)
    }

    @Test
    fun netReqAuthorizesTheTransaction() = runBlocking {
        val netReq = ServiceManager.getService(INetReq::class.java)!!
        val id = createTransaction()

        assertEquals(id, netReq.authorOrder(id, "nonce-8").getOrThrow().transactionId)
        // The nonce passed to authorOrder reaches the server as params_nonce.
        assertEquals("nonce-8", server.lastRequest("/checkout/v1/authorize")!!.body["params_nonce"]?.jsonPrimitive?.content)
        val unknown = netReq.authorOrder("tx_unknown", "nonce-9").exceptionOrNull() as PaymentException
        assertEquals(ErrorCode.ORDER_NOT_FOUND, unknown.code)
    }
}
