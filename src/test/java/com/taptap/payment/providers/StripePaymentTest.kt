/*
 * Covers the two Stripe methods: a saved card (stripe_card, chosen by its method hash) and a new
 * card typed into the widget that IStripeCapacity gives. Either way the SDK starts an activity
 * carrying ConfirmPaymentIntentParams. The answer PaymentLauncher is set to give then decides how
 * the payment ends, including how Stripe exceptions become ErrorCodes. One test calls the
 * provider's processPayment directly to see its params rejected.
 */
package com.taptap.payment.providers

import com.stripe.android.core.exception.APIConnectionException
import com.stripe.android.core.exception.RateLimitException
import com.stripe.android.exception.CardException
import com.stripe.android.model.ConfirmPaymentIntentParams
import com.stripe.android.payments.paymentlauncher.PaymentLauncher
import com.stripe.android.payments.paymentlauncher.PaymentResult
import com.stripe.android.view.CardMultilineWidget
import com.taptap.payment.core.api.TapTapPayment
import com.taptap.payment.protocol.IPayment
import com.taptap.payment.protocol.IStripeCapacity
import com.taptap.payment.protocol.bean.ProcessPaymentParamsBean
import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.stripe.R
import com.taptap.sdk.servicemanager.ServiceManager
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StripePaymentTest : ProviderFlowTest() {

    /**
     * Builds the activity the SDK started and returns the confirm params it was given in the
     * params extra.
     */
    private fun confirmParams() = started().let {
        launch(it)
        it.getParcelableExtra<ConfirmPaymentIntentParams>("params")!!
    }

    @Test
    fun savedCardReachesStripeActivityWhoseCancelEndsInPaymentCancel() {
        assertTrue(listOf("stripe", "stripe_card").all { TapTapPayment.isPaymentMethodSupported(it) })
        val outcome = pay("stripe_card", hash = "pm_saved_visa")

        // The method hash becomes the payment method id the intent is confirmed with.
        assertEquals("pm_saved_visa", confirmParams().paymentMethodId)
        assertEquals(ErrorCode.PAYMENT_CANCEL, outcome.failure().code)
    }

    @Test
    fun newCardFromStripeCapacityCompletesAndGoesOnToConfirm() {
        // The new-card widget comes from the IStripeCapacity service, and its view is a
        // CardMultilineWidget.
        val widget = (ServiceManager.getService(IStripeCapacity::class.java) as IStripeCapacity).getNewCreditCardWidget()!!
        val card = widget.getView(game.get()) as CardMultilineWidget
        var valid = false
        // The callback keeps the last validity reported, which must be true once number, expiry
        // and CVC are all filled.
        widget.setCardValidCallback { valid = it }
        card.cardNumberEditText.setText("4242424242424242")
        card.expiryDateEditText.setText("12/34")
        card.cvcEditText.setText("123")
        assertTrue(valid && widget.validateAllFields())

        PaymentLauncher.answer = PaymentResult.Completed
        // The widget's params go to pay as methodParams; the confirm params then carry the typed
        // card number.
        val outcome = pay("stripe", params = widget.creditCardParams)
        assertEquals("4242424242424242", confirmParams().paymentMethodCreateParams!!.card.number)
        markPaid()
        assertEquals(server.lastTransactionId(), outcome.paid().transactionId)
    }

    @Test
    fun aSavedCardWithoutThePaymentIntentFailsAsParamsError() {
        val stripe = ServiceManager.getServices(IPayment::class.java).single { it.provider == "stripe" }
        // Provider params with a key and a saved method but no payment intent; processPayment
        // answers with a failed Result rather than throwing.
        val params = buildJsonObject { put("publishable_key", "pk_test_stub"); put("payment_method_id", "pm_saved_visa") }
        val result = runBlocking {
            stripe.processPayment(TapTapTransaction("tx_1", "ref_1"), ProcessPaymentParamsBean("stripe_card", providerParams = params))
        }
        assertEquals(ErrorCode.PAYMENT_PARAMS_ERROR, (result.exceptionOrNull() as PaymentException).code)
    }

    @Test
    fun stripeFailuresMapToTheirErrorCodes() {
        // A card decline is shown with the localized message for its decline code; the other
        // failures are checked by code only.
        val declined = app.getString(R.string.stripe_card_exception_insufficient_funds)
        for ((thrown, code, message) in listOf(
            Triple(CardException("declined", "card_declined", "insufficient_funds"), ErrorCode.PAYMENT_FAILED, declined),
            Triple(APIConnectionException("offline"), ErrorCode.NETWORK_ERROR, null),
            Triple(RateLimitException("slow down"), ErrorCode.PAYMENT_TOO_MANY_REQUEST, null),
        )) {
            // Set before each pay, so each loop run fails with its own exception.
            PaymentLauncher.answer = PaymentResult.Failed(thrown)
            val outcome = pay("stripe_card", hash = "pm_saved_visa")
            confirmParams()
            val failure = outcome.failure()
            assertEquals(code, failure.code)
            message?.let { assertEquals(it, failure.message) }
        }
    }
}
