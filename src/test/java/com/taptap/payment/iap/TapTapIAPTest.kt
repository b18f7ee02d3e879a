/*
 * Drives the in-app purchase API end to end under Robolectric, with a game activity signed in
 * against PaymentTestServer. Game turns each asynchronous TapTapIAP call into a blocking one: it
 * passes a listener that fills an Answer, then polls with awaitUntil until that answer's result is
 * set. A purchase goes through query, then launchBillingFlow, whose started intent is used to
 * build PaymentActivity. payWith then taps through that checkout and the provider page it opens.
 * The tests check response codes, what the listener hears and the order records the server keeps.
 */
package com.taptap.payment.iap

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.taptap.payment.checkout.R
import com.taptap.payment.checkout.page.PaymentActivity
import com.taptap.payment.core.PaymentTestServer
import com.taptap.payment.core.awaitUntil
import com.taptap.payment.core.awaitValue
import com.taptap.payment.core.payments.GenericActivity
import com.taptap.payment.core.loginService
import com.taptap.payment.core.signIn
import com.taptap.payment.core.startGame
import com.taptap.payment.iap.api.BillingFlowParams
import com.taptap.payment.iap.api.FinishPurchaseParams
import com.taptap.payment.iap.api.FinishPurchaseResponseListener
import com.taptap.payment.iap.api.ProductDetailsResponseListener
import com.taptap.payment.iap.api.PurchaseUpdatedListener
import com.taptap.payment.iap.api.PurchasesResponseListener
import com.taptap.payment.iap.api.QueryProductDetailsParams
import com.taptap.payment.iap.api.TapTapIAP
import com.taptap.payment.iap.api.bean.ProductDetails
import com.taptap.payment.iap.api.bean.Purchase
import com.taptap.payment.protocol.bean.TapPaymentResponseCode
import com.taptap.payment.protocol.bean.TapPaymentResult
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** What the game hears back from one TapTapIAP call. */
private class Answer<T>(var result: TapPaymentResult? = null, var value: T? = null)

/** The game's calls, each waiting for its listener. */
private class Game(val controller: ActivityController<Activity>) {
    val activity: Activity = controller.get()
    /**
     * One client per Game, so one per test; the !! fails the test at once if the builder returns
     * null.
     */
    val iap = TapTapIAP.newBuilder().build()!!

    /**
     * Each id becomes an "inapp" product in a single query. With no ids the request holds an empty
     * list, which the first test expects to be refused.
     */
    fun query(vararg ids: String) = Answer<Pair<List<ProductDetails>?, List<String>?>>().also { a ->
        val products = ids.map { QueryProductDetailsParams.Product.newBuilder().setProductId(it).setProductType("inapp").build() }
        iap.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build(),
            object : ProductDetailsResponseListener {
                override fun onProductDetailsResponse(result: TapPaymentResult, productDetailsList: List<ProductDetails>?, unavailableProductIds: List<String>?) {
                    // The value is stored before the result because every wait here checks only
                    // result, so once result is non-null the value is already in place.
                    a.value = productDetailsList to unavailableProductIds; a.result = result
                }
            })
        // Blocks until the listener has answered; the Answer is then returned with both fields
        // filled.
        awaitUntil { a.result != null }
    }

    /**
     * Needs the query to return exactly one product: the !! calls and single() fail the test on an
     * error answer, a null list or any other count.
     */
    fun buy(productId: String) = buy(query(productId).value!!.first!!.single())

    /** launchBillingFlow of a queried product; returns what it answered, what the listener hears and the checkout it opened. */
    fun buy(product: ProductDetails): Triple<TapPaymentResult, Answer<Purchase>, ActivityController<PaymentActivity>> {
        val heard = Answer<Purchase>()
        val started = iap.launchBillingFlow(activity, billing(product), object : PurchaseUpdatedListener {
            override fun onPurchaseUpdated(result: TapPaymentResult, purchase: Purchase?) { heard.value = purchase; heard.result = result }
        })
        // The checkout is not built by launchBillingFlow's return value. The test waits for the
        // intent it started from the game activity and builds PaymentActivity from that intent.
        val intent = awaitValue { shadowOf(activity).nextStartedActivity }
        return Triple(started, heard, Robolectric.buildActivity(PaymentActivity::class.java, intent).setup())
    }

    fun unfinished() = Answer<List<Purchase>>().also { a ->
        iap.queryUnfinishedPurchaseAsync(object : PurchasesResponseListener {
            override fun onQueryPurchasesResponse(result: TapPaymentResult, purchases: List<Purchase>?) { a.value = purchases; a.result = result }
        })
        awaitUntil { a.result != null }
    }

    fun finish(orderId: String, token: String) = Answer<Purchase>().also { a ->
        iap.finishPurchaseAsync(FinishPurchaseParams.newBuilder().setId(orderId).setPurchaseToken(token).build(),
            object : FinishPurchaseResponseListener {
                override fun onFinishPurchaseResponse(result: TapPaymentResult, purchase: Purchase?) { a.value = purchase; a.result = result }
            })
        awaitUntil { a.result != null }
    }
}

/**
 * The account id set here is expected on the server as the order's extra field. A null product
 * builds params that launchBillingFlow rejects.
 */
private fun billing(product: ProductDetails?) = BillingFlowParams.newBuilder().setObfuscatedAccountId("role-7")
    .setProductDetailsParams(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(product).build()).build()

@RunWith(RobolectricTestRunner::class)
class TapTapIAPTest {
    private val server get() = PaymentTestServer.server
    private lateinit var game: Game

    @Before
    fun start() {
        // signIn is given the game activity, so the Game is built first; tests that need the
        // signed-out path call logout themselves.
        game = Game(startGame())
        signIn(game.activity)
    }

    private fun orderState(orderId: String) = server.order(orderId)!!["state"]!!.jsonPrimitive.content.toInt()

    @Test
    fun queryProductDetailsGivesCatalogueProductsAndUnknownIds() {
        // Two catalogue ids and one the server does not know. Known ones come back as product
        // details in the order asked; the unknown one only appears in the unavailable list.
        val answer = game.query("coins_100", "coins_500", "no_such_item")
        assertEquals(TapPaymentResponseCode.OK, answer.result!!.responseCode)
        val (products, unavailable) = answer.value!!
        assertEquals(listOf("coins_100" to 9900L, "coins_500" to 49900L),
            products!!.map { it.productId to it.oneTimePurchaseOfferDetails!!.priceAmountMicros })
        assertEquals("$4.99", products[1].oneTimePurchaseOfferDetails!!.formatterPrice)
        assertEquals(listOf("no_such_item"), unavailable)

        // An empty id list is answered with ERROR and this exact message.
        assertEquals(TapPaymentResult(TapPaymentResponseCode.ERROR, "ids is null or empty"), game.query().result)
        // After logout a query is answered NOT_LOGIN, while launchBillingFlow below signs the
        // player back in.
        loginService.logout()
        assertEquals(TapPaymentResponseCode.NOT_LOGIN, game.query("coins_100").result!!.responseCode)
    }

    @Test
    fun launchBillingFlowNeedsProductDetailsSignsInAndCancelClosesTheOrder() {
        // Without product details launchBillingFlow answers DEVELOPER_ERROR at once, even with no
        // listener given.
        val early = game.iap.launchBillingFlow(game.activity, billing(null), null)
        assertEquals(TapPaymentResult(TapPaymentResponseCode.DEVELOPER_ERROR, "unknow error"), early)

        val product = game.query("coins_100").value!!.first!!.single()
        // Logging out after the query shows that buying, unlike querying, signs in again: the
        // account is back once the checkout opens.
        loginService.logout()
        val (started, heard, checkout) = game.buy(product)
        assertEquals(TapPaymentResponseCode.OK, started.responseCode)
        assertNotNull(loginService.getAccount())
        val orderId = server.lastOrderId()!!
        assertEquals("role-7", server.lastRequest("/order/v2/create")!!.body["extra"]!!.jsonPrimitive.content)
        checkout.get().findViewById<View>(R.id.close).performClick()
        // Waits on both the listener's answer and the server's order state, so neither assert
        // below runs before its side has changed; 5 is the state this test expects.
        awaitUntil { heard.result != null && orderState(orderId) == 5 }
        assertEquals(TapPaymentResponseCode.USER_CANCELED, heard.result!!.responseCode)
        assertNull(heard.value)
    }

    /** The player picks [method] (behind "view all") on the checkout page and pays on the provider's page it opens. */
    private fun payWith(checkout: ActivityController<PaymentActivity>, method: String, paid: () -> Unit) {
        val page = checkout.get()
        val list = page.findViewById<RecyclerView>(R.id.payment_details)
        fun tap(match: (View) -> Boolean) {
            var row: View? = null
            var scroll = 0
            // the player scrolls through the list to the row
            awaitUntil {
                row = (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull(match)
                // Only the list's attached children are searched. When no row matches and the
                // adapter has items, the list scrolls to the next position, wrapping by itemCount:
                // with 4 items the positions go 0, 1, 2, 3, 0, so each row comes into view in
                // turn. A null or empty adapter skips scrolling, and the wait just polls again.
                list.adapter?.itemCount?.takeIf { row == null && it > 0 }?.let { list.scrollToPosition(scroll++ % it) }
                row != null
            }
            row!!.performClick()
        }
        // The first tap opens the "view all" row, found by its load-more text; the second tap can
        // only find the method once that row is opened.
        tap { (it as? TextView)?.text == page.getString(R.string.tc_page_payment_load_more_channel) }
        tap { it.findViewById<TextView>(R.id.channel_name)?.text == method }
        page.findViewById<View>(R.id.pay).performClick()
        // Pay starts a provider activity from the checkout, which is built from that intent. It in
        // turn must open an ACTION_VIEW intent, the page outside the app.
        val started = awaitValue { shadowOf(page).nextStartedActivity }
        val provider = Robolectric.buildActivity(GenericActivity::class.java, started).setup()
        assertEquals(Intent.ACTION_VIEW, shadowOf(provider.get()).nextStartedActivity.action)
        // Stopping the provider, the checkout and the game puts the whole app in the background,
        // as when the player is on the outside page; paid() then runs while they are stopped.
        provider.pause().stop()
        checkout.pause().stop()
        game.controller.pause().stop()
        paid()
        // back in the app: the provider's page closes and the checkout shows again
        provider.restart()
        // Waits until the restarted provider page finishes itself, and only then destroys it.
        awaitUntil { provider.get().isFinishing }
        provider.stop().destroy()
        game.controller.restart()
        checkout.restart().resume()
    }

    @Test
    fun launchBillingFlowEndsWithThePurchaseWhenPaid() {
        val (_, paid, second) = game.buy("coins_100")
        val orderId = server.lastOrderId()!!
        // The order is marked paid on the server while the app is in the background.
        payWith(second, "UPI") { server.markOrderPaid(orderId) }
        awaitUntil { paid.result != null }
        assertEquals(TapPaymentResponseCode.OK, paid.result!!.responseCode)
        assertEquals(orderId, paid.value!!.orderId)
        assertEquals(Purchase.PurchaseState.PURCHASED, paid.value!!.purchaseState)
    }

    @Test
    fun queryUnfinishedPurchaseListsPaidOrdersOfTheAccount() {
        game.buy("coins_500")
        val orderId = server.lastOrderId()!!
        // Before payment the new order is not among the unfinished purchases; filtering by id
        // keeps other orders of the account out of the check.
        assertEquals(emptyList<Purchase>(), game.unfinished().value!!.filter { it.orderId == orderId })
        server.markOrderPaid(orderId)

        val answer = game.unfinished()
        assertEquals(TapPaymentResponseCode.OK, answer.result!!.responseCode)
        val purchase = answer.value!!.single { it.orderId == orderId }
        assertEquals(Purchase.PurchaseState.PURCHASED, purchase.purchaseState)
        assertEquals("coins_500", purchase.productId)
    }

    @Test
    fun finishPurchaseCompletesAPaidOrder() {
        game.buy("coins_100")
        val orderId = server.lastOrderId()!!
        server.markOrderPaid(orderId)
        val token = server.order(orderId)!!["purchase_token"]!!.jsonPrimitive.content

        val finished = game.finish(orderId, token)
        assertEquals(TapPaymentResponseCode.OK, finished.result!!.responseCode)
        assertEquals(true, finished.value!!.acknowledged)
        // Finishing acknowledges the purchase and moves the order to state 4 on the server.
        assertEquals(4, orderState(orderId))

        // An order the server does not know is answered BILLING_UNAVAILABLE with no purchase.
        val unknown = game.finish("ord_unknown", "token")
        assertEquals(TapPaymentResponseCode.BILLING_UNAVAILABLE, unknown.result!!.responseCode)
        assertNull(unknown.value)
    }
}
