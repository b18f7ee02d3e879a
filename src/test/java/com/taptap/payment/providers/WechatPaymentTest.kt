/*
 * Tests the WeChat app-payment flow under Robolectric. A payment is started, the page it opens is
 * launched, and the intent that page starts toward the game's wxapi entry activity is delivered
 * back to the page with newIntent, which plays the part of WeChat's reply. The first test checks
 * that availability and the result depend first on whether com.tencent.mm is installed, then on
 * the response code WXAPIFactory is told to give. The second checks that recreating the page sends
 * no second request, and that closing it without a reply cancels the payment.
 */
package com.taptap.payment.providers

import android.content.pm.PackageInfo
import android.os.Looper
import com.taptap.payment.core.RecordingListener
import com.taptap.payment.core.payments.PaymentManager
import com.taptap.payment.protocol.bean.PaymentMethodAvailability
import com.taptap.payment.protocol.error.ErrorCode
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WechatPaymentTest : ProviderFlowTest() {

    /** Pays with WeChat and hands WeChat's answer on as the game's wxapi.WXPayEntryActivity does. */
    private fun payAndAnswer(): RecordingListener {
        val outcome = pay("wechat_pay_app")
        val wechat = launch(started())
        val answer = started()
        // The reply must target the game's own wxapi.WXPayEntryActivity and carry a prepay id made
        // of "wx" plus the server's newest transaction id. This ties the reply to the transaction
        // this payment just created.
        assertEquals("${app.packageName}.wxapi.WXPayEntryActivity", answer.component!!.className)
        assertEquals("wx" + server.lastTransactionId(), answer.getStringExtra("_wxapi_payresp_prepayid"))
        // Delivering the intent to the already running page stands in for WeChat answering it; the
        // returned listener is only read after this.
        wechat.newIntent(answer)
        return outcome
    }

    @Test
    fun wechatMustBeInstalledThenItsPayRespDecides() {
        val notInstalled = PaymentMethodAvailability.Unavailable(PaymentMethodAvailability.Reason.APP_NOT_INSTALLED)
        assertEquals(notInstalled, PaymentManager.checkPaymentMethodAvailability("wechat_pay_app"))
        val refused = pay("wechat_pay_app")
        launch(started())
        assertEquals(ErrorCode.PAYMENT_WECHAT_NOT_INSTALLED, refused.failure().code)

        // After this, Robolectric's package manager reports com.tencent.mm, so availability turns
        // Available and the page goes on to send the request.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mm" })
        assertEquals(PaymentMethodAvailability.Available, PaymentManager.checkPaymentMethodAvailability("wechat_pay_app"))
        val cancelled = payAndAnswer()
        assertEquals(ErrorCode.PAYMENT_FAILED, cancelled.failure().code)

        WXAPIFactory.nextPayErrCode = BaseResp.ErrCode.ERR_OK
        val approved = payAndAnswer()
        markPaid()
        assertEquals(server.lastTransactionId(), approved.paid().transactionId)
    }

    @Test
    fun aRecreatedWechatPageSendsNoSecondRequestAndClosingItCancels() {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mm" })
        val outcome = pay("wechat_pay_app")
        val wechat = launch(started())
        val answer = started()
        wechat.recreate()
        // Idling the main looper lets anything the recreated page posts run first, so the null
        // check below proves that recreation started no second activity.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(app).nextStartedActivity)
        wechat.newIntent(answer)
        assertEquals(ErrorCode.PAYMENT_FAILED, outcome.failure().code)

        val closed = pay("wechat_pay_app")
        val page = launch(started())
        // The page is finished and taken through pause, stop and destroy with no reply ever
        // delivered, and this must end as PAYMENT_CANCEL rather than PAYMENT_FAILED.
        page.get().finish()
        page.pause().stop().destroy()
        assertEquals(ErrorCode.PAYMENT_CANCEL, closed.failure().code)
    }
}
