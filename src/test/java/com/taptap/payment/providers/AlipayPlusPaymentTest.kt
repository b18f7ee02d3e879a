/*
 * Runs Alipay+ wallets such as gcash. AlipayPlusActivity sends the player to the wallet with an
 * ACTION_VIEW link to the server's pay page, and what happens when that activity comes back to the
 * foreground decides the outcome.
 */
package com.taptap.payment.providers

import android.content.Intent
import android.net.Uri
import com.taptap.payment.alipay.AlipayPlusPayment
import com.taptap.payment.core.api.TapTapPayment
import com.taptap.payment.protocol.bean.PaymentMethodBean
import com.taptap.payment.protocol.error.ErrorCode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AlipayPlusPaymentTest : ProviderFlowTest() {

    /** AlipayPlusActivity opens the wallet's URL; then the wallet app is in front, the game's activities stop. */
    private fun openWallet() = launch(started()).also {
        val wallet = started()
        assertEquals(Intent.ACTION_VIEW, wallet.action)
        assertTrue(wallet.dataString!!.startsWith(server.baseUrl + "/pay/" + server.lastTransactionId()))
        // Stopping both activities is the player being in the wallet app; each test then brings
        // AlipayPlusActivity back.
        it.pause().stop()
        game.pause().stop()
    }

    @Test
    fun backInTheForegroundTheCheckoutGoesOnToConfirm() {
        assertTrue(TapTapPayment.isPaymentMethodSupported("gcash"))
        val outcome = pay("gcash")
        val alipay = openWallet()
        markPaid()
        // Coming back after the trade is paid ends the payment with that transaction.
        alipay.restart().resume()
        assertEquals(server.lastTransactionId(), outcome.paid().transactionId)
    }

    @Test
    fun backBeforeTheForegroundCheckEndsInPaymentCancel() {
        val outcome = pay("gcash")
        val alipay = openWallet()
        // The activity is back, but the player presses back before anything is paid, which ends in
        // PAYMENT_CANCEL once it is destroyed.
        alipay.restart().resume()
        alipay.get().onBackPressed()
        alipay.pause().stop().destroy()
        assertEquals(ErrorCode.PAYMENT_CANCEL, outcome.failure().code)
    }

    @Test
    fun autoDebitAddTakesTheAuthCodeFromTheReturnUrl() {
        pay("gcash", PaymentMethodBean.Type.AUTO_DEBIT_ADD)
        val alipay = openWallet()
        // The result URL with an authCode query parameter, as the wallet returns it for an
        // auto-debit sign-up.
        val back = Uri.parse(AlipayPlusPayment.createResultUrl() + "?authCode=auth_code_7")
        val returning = Intent(Intent.ACTION_VIEW, back)
        // the wallet's return link opens AlipayPlusActivity again (its manifest filter)
        assertEquals(alipay.get().javaClass.name, app.packageManager.resolveActivity(returning, 0)!!.activityInfo.name)
        // The return link arrives as a new intent to the restarted activity; its authCode is what
        // the SDK authorizes with.
        alipay.restart().newIntent(returning).resume()
        assertEquals("auth_code_7", authorizedNonce())
    }
}
