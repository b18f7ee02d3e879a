/*
 * Covers PayPal through Braintree. In the native flow, returning to the activity without approval
 * is a cancel, and returning with a nonce goes on to authorize. BraintreeWebActivity instead ends
 * the payment when its WebView is sent to RESULT_URL carrying a JSON result.
 */
package com.taptap.payment.providers

import android.net.Uri
import android.webkit.WebView
import com.braintreepayments.api.PayPalClient
import com.taptap.payment.braintree.BraintreeWebActivity
import com.taptap.payment.braintree.R
import com.taptap.payment.core.api.TapTapPayment
import com.taptap.payment.protocol.bean.PaymentMethodBean
import com.taptap.payment.protocol.error.ErrorCode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BraintreePaymentTest : ProviderFlowTest() {

    @Test
    fun payPalCancelEndsInPaymentCancelAndANonceReachesAuthorize() {
        assertTrue(TapTapPayment.isPaymentMethodSupported("paypal"))
        val cancelled = pay("paypal")
        // PayPal's browser flow leaves the activity; coming back without approval is a cancel
        launch(started()).pause().resume()
        assertEquals(ErrorCode.PAYMENT_CANCEL, cancelled.failure().code)
        // Checkout creation for PayPal sends device data to the server.
        assertTrue("device_data" in server.lastRequest("/checkout/v1/create")!!.body)

        // The next PayPal flow returns this nonce, which the SDK must then authorize the trade
        // with.
        PayPalClient.nextNonce = "paypal_nonce_1"
        val approved = pay("paypal")
        launch(started()).pause().resume()
        assertEquals("paypal_nonce_1", authorizedNonce())
        // Marked paid only after the authorize request, so the listener hears success for the
        // approved trade.
        markPaid()
        assertEquals(server.lastTransactionId(), approved.paid().transactionId)
    }

    @Test
    fun webPayResultUrlEndsThePaymentTheSameWay() {
        for ((data, code) in listOf(
            """{"type":"cancel"}""" to ErrorCode.PAYMENT_CANCEL,
            """{"type":"error","data":{"message":"declined"}}""" to ErrorCode.PAYMENT_FAILED,
            """{"type":"success","data":{"nonce":"web_nonce"}}""" to null,
        )) {
            val outcome = pay("paypal")
            // The started intent is retargeted at BraintreeWebActivity, keeping its extras, to run
            // the web path of the same trade.
            val intent = started().setClass(app, BraintreeWebActivity::class.java)
            val web = Robolectric.buildActivity(BraintreeWebActivity::class.java, intent).setup().get()
            val webView = web.findViewById<WebView>(R.id.web_view)
            @Suppress("DEPRECATION")
            shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, BraintreeWebActivity.RESULT_URL + Uri.encode(data))
            if (code != null) {
                assertEquals(code, outcome.failure().code)
            } else {
                assertEquals("web_nonce", authorizedNonce())
                markPaid()
                outcome.paid()
            }
        }
    }

    @Test
    fun autoDebitIsNotPaidWithPayPal() {
        val outcome = pay("paypal", PaymentMethodBean.Type.AUTO_DEBIT)
        // PayPal refuses the auto-debit type with this exact message.
        assertEquals("paypal AUTO DEBIT paid failed", outcome.failure().message)
    }
}
