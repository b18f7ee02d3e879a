/*
 * Covers both Alipay China methods. In the app flow, an activity hands the order info to PayTask
 * and its result status decides the outcome. In the WAP flow, a WebView loads the server's pay
 * page and its client routes the links the page opens. Each test starts pay, builds the activity
 * the SDK starts, and reads the outcome from the listener.
 */
package com.taptap.payment.providers

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.alipay.sdk.app.PayTask
import com.taptap.payment.alipaycn.R
import com.taptap.payment.core.api.TapTapPayment
import com.taptap.payment.protocol.error.ErrorCode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AlipayCNPaymentTest : ProviderFlowTest() {

    @Test
    fun appPayResultStatusDecides() {
        assertTrue(listOf("alipay_cn_app", "alipay_cn_wap").all { TapTapPayment.isPaymentMethodSupported(it) })
        // Each status is paired with the ErrorCode the payment should fail with; null marks the
        // status that should end in payment instead.
        for ((status, code) in listOf("6001" to ErrorCode.PAYMENT_CANCEL, "6002" to ErrorCode.NETWORK_ERROR, "9000" to null)) {
            // Set before pay, so the next PayTask run answers with this status.
            PayTask.nextResultStatus = status
            val outcome = pay("alipay_cn_app")
            val intent = started()
            // The order info starts with the last transaction id as out_trade_no, followed by more
            // fields.
            assertTrue(intent.getStringExtra("order_app_pay_order_info")!!.startsWith("out_trade_no=${server.lastTransactionId()}&"))
            // Only the paying case marks the trade paid, and before the activity runs, so the
            // server already has it paid when the status comes back.
            if (code == null) markPaid()
            launch(intent)
            if (code != null) assertEquals(code, outcome.failure().code) else outcome.paid()
        }
    }

    @Test
    fun wapPageHandsAlipaysCashierToPayTask() {
        val outcome = pay("alipay_cn_wap")
        val webView = launch(started()).get().findViewById<WebView>(R.id.web_view)
        // The WAP page loads the server's pay page for the last transaction.
        assertEquals(server.baseUrl + "/pay/" + server.lastTransactionId(), shadowOf(webView).lastLoadedUrl)

        // the page goes on to Alipay's cashier, which PayTask takes over: the player cancels there
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, request(cashier)))
        assertEquals(ErrorCode.PAYMENT_CANCEL, outcome.failure().code)
    }

    private val cashier = "https://mclient.alipay.com/cashier/mobilepay.htm?order=1"

    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun aFailedImageLeavesTheWapPageOpenAndALinkNoAppOpensFailsThePayment() {
        val outcome = pay("alipay_cn_wap")
        val webView = launch(started()).get().findViewById<WebView>(R.id.web_view)
        val client = shadowOf(webView).webViewClient
        // A failed subframe load, an image with a null error, must not end the payment: the
        // cashier link below is still handled by this page and ends in cancel.
        client.onReceivedError(webView, request("https://cdn.example/logo.png", mainFrame = false), null)
        assertTrue(client.shouldOverrideUrlLoading(webView, request(cashier)))
        assertEquals(ErrorCode.PAYMENT_CANCEL, outcome.failure().code)

        // From here startActivity throws when no app resolves the intent, so the unknown-scheme
        // link has nowhere to go and fails the payment.
        shadowOf(app).checkActivities(true)
        val noApp = pay("alipay_cn_wap")
        val page = launch(started()).get().findViewById<WebView>(R.id.web_view)
        assertTrue(shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, request("unknownapp://pay?order=1")))
        assertEquals(ErrorCode.PAYMENT_FAILED, noApp.failure().code)
    }

    @Test
    fun wapLinkOutsideAlipayOpensInAViewerAndComingBackEndsThePayment() {
        val outcome = pay("alipay_cn_wap")
        val page = launch(started())
        val webView = page.get().findViewById<WebView>(R.id.web_view)
        val bank = "https://bank.example/pay?order=1"
        // A link outside Alipay is taken away from the WebView and opened as ACTION_VIEW for that
        // same URL.
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, bank))
        val viewer = started()
        assertEquals(Intent.ACTION_VIEW to bank, viewer.action to viewer.dataString)

        markPaid()
        // Pausing and resuming the page is the player coming back from the viewer; with the trade
        // already paid, the payment ends paid.
        page.pause().resume()
        outcome.paid()
    }
}
