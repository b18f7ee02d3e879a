/*
 * Drives the checkout UI the way a game would, against the shared StubServer. open() builds a
 * TapTapCheckOut and calls open() from the game activity. Robolectric only records the intent, so
 * the test then builds PaymentActivity from that intent itself. Row helpers read
 * PaymentMethodAdapter.dataList, which mixes ProductEntity, PaymentMethodWrapper and
 * PaymentViewAllChannelEntity rows. Every callback update goes into results, and awaitResult()
 * takes them oldest first, so each test must consume them in the order the page sends them. Tests
 * that register a GamePayment rely on @After re-registering the ServiceManager providers.
 */
package com.taptap.payment.checkout

import android.app.Activity
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.stripe.android.view.CardMultilineWidget
import com.taptap.payment.checkout.api.TapCheckResultCallback
import com.taptap.payment.checkout.api.TapTapCheckOut
import com.taptap.payment.checkout.api.bean.TapTapCheckOutParams
import com.taptap.payment.checkout.net.entity.PaymentMethodWrapper
import com.taptap.payment.checkout.net.entity.PaymentViewAllChannelEntity
import com.taptap.payment.checkout.net.entity.ProductEntity
import com.taptap.payment.checkout.page.PaymentActivity
import com.taptap.payment.checkout.page.checkout.CheckOutPage
import com.taptap.payment.checkout.page.checkout.CheckOutPageViewModel
import com.taptap.payment.checkout.page.checkout.PaymentWebViewActivity
import com.taptap.payment.checkout.page.checkout.adapter.PaymentMethodAdapter
import com.taptap.payment.checkout.page.pay.PayPageViewModel
import com.taptap.payment.checkout.page.pay.dialog.ConfirmPaymentDialog
import com.taptap.payment.core.GamePayment
import com.taptap.payment.core.PaymentTestServer
import com.taptap.payment.core.api.TapTapPayment
import com.taptap.payment.core.awaitUntil
import com.taptap.payment.core.awaitValue
import com.taptap.payment.core.createTransaction
import com.taptap.payment.core.loginService
import com.taptap.payment.core.startGame
import com.taptap.payment.protocol.IPayment
import com.taptap.payment.protocol.bean.PaymentBusinessType
import com.taptap.payment.protocol.bean.TapPaymentResponseCode
import com.taptap.payment.protocol.bean.TapPaymentResult
import com.taptap.payment.protocol.bean.TapTapGoodsDetail
import com.taptap.payment.protocol.bean.TapTapPriceBean
import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.stripe.StripeActivity
import com.taptap.sdk.servicemanager.ServiceManager
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.util.concurrent.atomic.AtomicInteger

/** What a game passes to TapTapCheckOut for a transaction its server made. */
fun checkoutParams(transactionId: String?): TapTapCheckOutParams {
    // amount 990 matches formatPrice "$9.90", so the amount is in cents (minor units) of USD;
    // payInfo uses the same price.
    val price = TapTapPriceBean(amount = 990, currency = "USD", formatPrice = "$9.90")
    // nanoTime makes the reference id differ on every call. transactionId may be null, as in
    // TapTapCheckOutBuildTest, where only build() is exercised.
    return TapTapCheckOutParams(
        "ref-${System.nanoTime()}", PaymentBusinessType.GAME, null,
        TapTapGoodsDetail("A bag of gems", "Stub Game", price, null), "extra", "A bag of gems", price, transactionId,
    )
}

/** A game opening the checkout UI: TapTapSdk.init, then TapTapCheckOut against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1200dp")
class TapTapCheckOutTest {

    /**
     * A fresh game activity is created for every test by start().
     */
    private lateinit var game: Activity
    /**
     * Filled in callback order. awaitResult() removes index 0, so a test that expects two results
     * reads them in the order they arrived.
     */
    private val results = mutableListOf<Pair<TapPaymentResult, TapTapTransaction?>>()

    @Before
    fun start() {
        game = startGame().get()
    }

    @After
    fun restoreProviders() {
        // Re-registers every IPayment that ServiceManager provides, so the next test starts with
        // those providers registered again after a test put a GamePayment in place.
        ServiceManager.getServices(IPayment::class.java).forEach { TapTapPayment.registerPayment(it) }
    }

    /** open() as a game calls it; returns the started checkout, once its list has loaded if [loaded]. */
    private fun open(transactionId: String? = createTransaction(), loaded: Boolean = true): PaymentActivity {
        // The default argument calls createTransaction() on each open(), so every page pays a new
        // server transaction made for wechat_pay_app. build() is non-null here because start()
        // already ran startGame() and params are set.
        TapTapCheckOut.Builder().params(checkoutParams(transactionId)).build()!!.open(game, object : TapCheckResultCallback {
            override fun onCheckResultUpdated(result: TapPaymentResult, orderBean: TapTapTransaction?) {
                results += result to orderBean
            }
        })
        // Runs the main-thread work that open() posted, so the start request has reached the
        // shadow before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        // nextStartedActivity removes the intent it returns. setup() takes the page through
        // create, start and resume.
        val page = Robolectric.buildActivity(PaymentActivity::class.java, shadowOf(game).nextStartedActivity).setup().get()
        // The method list loads asynchronously from the server. With loaded = false, the caller
        // can inspect the page before any rows arrive, for example the retry state.
        if (loaded) awaitUntil { adapter(page).itemCount > 0 }
        return page
    }

    private fun list(page: Activity) = page.findViewById<RecyclerView>(R.id.payment_details)

    private fun adapter(page: Activity) = list(page).adapter as PaymentMethodAdapter

    private fun methods(page: Activity) = adapter(page).dataList.filterIsInstance<PaymentMethodWrapper>()

    /**
     * Scrolling and idling first makes RecyclerView bind a holder for that position.
     * findViewHolderForAdapterPosition returns null for unbound positions, and the !! would then
     * throw. The second idle runs the work the click posted.
     */
    private fun clickRow(page: Activity, index: Int) {
        list(page).scrollToPosition(index)
        shadowOf(Looper.getMainLooper()).idle()
        list(page).findViewHolderForAdapterPosition(index)!!.itemView.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Gives -1 when no method row has that name, and clickRow then fails.
     */
    private fun row(page: Activity, method: String) =
        adapter(page).dataList.indexOfFirst { (it as? PaymentMethodWrapper)?.paymentMethod?.method == method }

    /**
     * Null when the NavController has no current destination.
     */
    private fun destination(page: PaymentActivity) =
        (page.supportFragmentManager.findFragmentById(R.id.navigation_host_fragment) as NavHostFragment).navController.currentDestination?.id

    private fun awaitResult(): Pair<TapPaymentResult, TapTapTransaction?> {
        awaitUntil { results.isNotEmpty() }
        return results.removeAt(0)
    }

    @Test
    fun openSignsInAndListsTheServerMethodsWithTheHiddenOnesBehindViewAll() {
        // Logging out first makes open() sign the player in itself, which the account check below
        // relies on.
        loginService.logout()
        val page = open()

        assertNotNull(loginService.getAccount())
        val rows = adapter(page).dataList
        // Row 0 is always the product being bought.
        assertEquals("A bag of gems", (rows[0] as ProductEntity).name)
        // open() made a transaction for wechat_pay_app: the server names it as last used
        assertEquals(listOf("wechat_pay_app", "stripe", "stripe_card"), methods(page).map { it.paymentMethod.method })
        // Only the last used method starts selected, so pay is already enabled.
        assertEquals(listOf(true, false, false), methods(page).map { it.selected })
        assertEquals(View.GONE, page.findViewById<View>(R.id.loading_widget).visibility)
        assertTrue(page.findViewById<View>(R.id.pay).isEnabled)

        // Clicking "view all" inserts the hidden channels into the same list: 3 method rows become
        // 8, with the first three keeping their order.
        clickRow(page, rows.indexOfFirst { it is PaymentViewAllChannelEntity })
        assertEquals(
            listOf("wechat_pay_app", "stripe", "stripe_card", "paypal", "gcash", "alipay_cn_app", "alipay_cn_wap", "upi"),
            methods(page).map { it.paymentMethod.method },
        )
        clickRow(page, row(page, "paypal"))
        // Picking paypal, now at index 3, clears the earlier selection, so only one row stays
        // selected.
        assertEquals(listOf(false, false, false, true), methods(page).take(4).map { it.selected })
    }

    @Test
    fun closeOrBackOnTheMethodListEndsUserCanceled() {
        val closed = open()
        closed.findViewById<View>(R.id.close).performClick()
        // The close button finishes the page with USER_CANCELED and no transaction.
        assertEquals(TapPaymentResponseCode.USER_CANCELED to null, awaitResult().let { it.first.responseCode to it.second })
        assertTrue(closed.isFinishing)

        val back = open()
        back.onBackPressedDispatcher.onBackPressed()
        // Each open() starts a new page, so this result is the one produced by the back press.
        assertEquals(TapPaymentResponseCode.USER_CANCELED, awaitResult().first.responseCode)
        assertTrue(back.isFinishing)
    }

    /** The game's own provider returns; the stand-in server still answers unpaid, so the player is asked. */
    private fun payUnpaid(transactionId: String): ConfirmPaymentDialog {
        // The provider reports success without marking the transaction paid, so the server still
        // sees it unpaid when the SDK confirms.
        TapTapPayment.registerPayment(GamePayment { Result.success(it) })
        val page = open(transactionId)
        // The transaction was created for wechat_pay_app, which the server names as last used, so
        // pay goes to GamePayment's "wechat_pay" provider.
        assertEquals("wechat_pay_app", methods(page).single { it.selected }.paymentMethod.method)
        page.findViewById<View>(R.id.pay).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.progress_group).visibility)
        // Waits up to 30 s instead of the default 20, since the dialog only shows after the pay
        // and confirm round trips.
        awaitUntil(30) { (ShadowDialog.getLatestDialog() as? ConfirmPaymentDialog)?.isShowing == true }
        return ShadowDialog.getLatestDialog() as ConfirmPaymentDialog
    }

    @Test
    fun unpaidAsksToConfirmCancelEndsCanceledAndSureOnAPaidTransactionEndsOk() {
        // Cancelling the confirmation dialog ends the checkout as USER_CANCELED, with no
        // transaction.
        payUnpaid(createTransaction()).findViewById<View>(R.id.cancel).performClick()
        assertEquals(TapPaymentResponseCode.USER_CANCELED to null, awaitResult().let { it.first.responseCode to it.second })

        val id = createTransaction()
        val dialog = payUnpaid(id)
        // Marked paid only after the dialog shows, so the check made when "confirm" is pressed
        // finds it paid.
        PaymentTestServer.server.markTransactionPaid(id)
        dialog.findViewById<View>(R.id.confirm).performClick()
        val (result, transaction) = awaitResult()
        assertEquals(TapPaymentResponseCode.OK, result.responseCode)
        assertEquals(id, transaction?.transactionId)
    }

    /** Opens the checkout and goes on with a Stripe method to the new-card page. */
    private fun openNewCardPage(): PaymentActivity {
        val page = open()
        // Choosing "stripe" and pressing pay leads to the new-card page instead of paying at once.
        clickRow(page, row(page, "stripe"))
        page.findViewById<View>(R.id.pay).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(R.id.create_new_card_page, destination(page))
        return page
    }

    @Test
    fun aStripeMethodTakesANewCardThenPaysWithIt() {
        val page = openNewCardPage()
        val card = page.findViewById<CardMultilineWidget>(R.id.tc_create_new_card_view)
        val pay = page.findViewById<View>(R.id.pay)
        // Pay stays disabled until the card widget holds a complete number, expiry and CVC.
        assertFalse(pay.isEnabled)
        card.cardNumberEditText.setText("4242424242424242")
        card.expiryDateEditText.setText("12/34")
        card.cvcEditText.setText("123")
        assertTrue(pay.isEnabled)

        pay.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The page moves to the result page before Stripe starts, and the final code comes back
        // later through the callback.
        assertEquals(R.id.payment_result_page, destination(page))
        // awaitValue returns the same intent it tested, which matters because nextStartedActivity
        // consumes it.
        val stripe = awaitValue { shadowOf(page).nextStartedActivity }
        // the Stripe stand-in answers Canceled
        Robolectric.buildActivity(StripeActivity::class.java, stripe).setup()
        assertEquals(TapPaymentResponseCode.USER_CANCELED, awaitResult().first.responseCode)
        // The request sent to /checkout/v1/pay names the method picked in the list, "stripe".
        assertEquals("stripe", PaymentTestServer.server.lastRequest("/checkout/v1/pay")?.body?.get("method")?.jsonPrimitive?.content)
    }

    @Test
    fun backFromTheCardPageKeepsOneListObserverAndPickingAMethodEnablesPay() {
        val page = openNewCardPage()
        page.findViewById<View>(R.id.close).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val navHost = page.supportFragmentManager.findFragmentById(R.id.navigation_host_fragment) as NavHostFragment
        val checkout = navHost.childFragmentManager.fragments.filterIsInstance<CheckOutPage>().single()
        // Returning to CheckOutPage must leave a single collector on pageState. A second one would
        // mean the list observer was added again.
        assertEquals(1, ViewModelProvider(checkout)[CheckOutPageViewModel::class.java].pageState.subscriptionCount.value)

        // a list that comes with no method chosen: pay waits for the player's pick
        checkout.showContent(adapter(page).dataList.onEach { (it as? PaymentMethodWrapper)?.selected = false }.toList())
        val pay = page.findViewById<View>(R.id.pay)
        assertFalse(pay.isEnabled)
        clickRow(page, row(page, "wechat_pay_app"))
        assertTrue(pay.isEnabled)
    }

    @Test
    fun aSecondPayCallWhileTheFirstStartsPaysOnce() {
        val calls = AtomicInteger()
        TapTapPayment.registerPayment(GamePayment { calls.incrementAndGet(); Result.success(it) })
        val page = open()
        // A separate PayPageViewModel lets pay() be called twice in a row without the page's own
        // button guarding it.
        val viewModel = PayPageViewModel(checkoutParams(createTransaction()))
        val method = methods(page).single { it.selected }.paymentMethod
        viewModel.pay(page, method)
        viewModel.pay(page, method)
        awaitUntil { calls.get() > 0 }
        // About two seconds of looper turns with real sleeps, giving a second processPayment time
        // to happen if pay() let it through.
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100) }
        assertEquals(1, calls.get())
    }

    @Test
    fun aServerErrorOnLoadShowsRetryAndRetryReloads() {
        // Only the next request to /checkout/v1/payments fails, so the retry below loads normally.
        PaymentTestServer.server.failNext("/checkout/v1/payments")
        val page = open(loaded = false)
        val retry = page.findViewById<View>(R.id.retry)
        awaitUntil { retry.isShown }
        // The load error reaches the game as SERVICE_UNAVAILABLE while the page stays open with
        // retry shown.
        assertEquals(TapPaymentResponseCode.SERVICE_UNAVAILABLE, awaitResult().first.responseCode)

        retry.performClick()
        awaitUntil { adapter(page).itemCount > 0 }
        assertEquals(View.GONE, page.findViewById<View>(R.id.loading_widget).visibility)
        // Visible methods plus hidden channels must total the 8 listed once "view all" is opened
        // in the first test.
        assertEquals(8, methods(page).size + adapter(page).dataList.filterIsInstance<PaymentViewAllChannelEntity>().single().hideChannels.size)
    }

    @Test
    fun termsAndRefundLinksOpenTheirPagesInTheWebView() {
        val page = open()
        val terms = page.findViewById<TextView>(R.id.terms)
        // The terms text carries one ClickableSpan per link, in text order.
        val spans = (terms.text as Spanned).getSpans(0, terms.text.length, ClickableSpan::class.java)
        val opened = spans.map { span ->
            span.onClick(terms)
            // Each click starts PaymentWebViewActivity. The intent is consumed here so the next
            // span's intent is read next.
            val intent = shadowOf(page).nextStartedActivity
            assertEquals(PaymentWebViewActivity::class.java.name, intent.component?.className)
            val web = Robolectric.buildActivity(PaymentWebViewActivity::class.java, intent).setup().get()
            web.findViewById<TextView>(R.id.title).text.toString() to
                shadowOf(web.findViewById<android.webkit.WebView>(R.id.web_view)).lastLoadedUrl
        }
        assertEquals(listOf("Terms of Service", "Refund Policy"), opened.map { it.first })
        // Only checks that each link loaded an https page, not which one.
        assertTrue(opened.all { it.second!!.startsWith("https://") })
    }
}
