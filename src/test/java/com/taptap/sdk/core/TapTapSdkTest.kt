/*
 * Checks that initialising the SDK from an Activity runs startup at most once per process. It also
 * checks that login, open-log, gid and payment services end up registered with ServiceManager, and
 * that every listed payment method id is supported.
 */
package com.taptap.sdk.core

import android.app.Activity
import com.taptap.payment.checkout.initializer.TapCheckoutStarter
import com.taptap.payment.core.api.TapTapPayment
import com.taptap.payment.core.initializer.TapPaymentCoreStarter
import com.taptap.payment.iap.initializers.TapIAPStarter
import com.taptap.sdk.common.services.GidService
import com.taptap.sdk.common.services.OpenLogService
import com.taptap.sdk.login.LocalLoginService
import com.taptap.sdk.login.api.LoginService
import com.taptap.sdk.servicemanager.ServiceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class TapTapSdkTest {

    @Test
    fun initFromActivityRunsTasksOnceAndServesFactoriesServices() {
        val game = Robolectric.buildActivity(Activity::class.java).setup().get()
        val options = TapTapSdkOptions("client", "token", 1, enableLog = true)

        TapTapSdk.init(game, options)
        // Each login start writes a line under TapLogin, so a second init must add none.
        val loginStarts = ShadowLog.getLogsForTag("TapLogin").size
        TapTapSdk.init(game, options)

        // once per process: this sandbox may have started the SDK in an earlier test
        assertTrue(loginStarts <= 1)
        assertEquals(loginStarts, ShadowLog.getLogsForTag("TapLogin").size)
        assertTrue(ServiceManager.getService(LoginService::class.java) is LocalLoginService)
        // The open-log service must also hand back a logger, not merely be registered.
        assertNotNull(ServiceManager.getService(OpenLogService::class.java)?.obtainOpenlog("Test", "1"))
        assertNotNull(ServiceManager.getService(GidService::class.java))
        // The three payment starters report themselves initialised as a result of SDK init alone.
        assertTrue(TapPaymentCoreStarter.hasInit() && TapCheckoutStarter.hasInited() && TapIAPStarter.hasInited())
        // every provider factory's IPayment is registered with PaymentManager
        listOf("stripe", "paypal", "gcash", "alipay_cn_app", "wechat_pay_app").forEach {
            assertTrue(it, TapTapPayment.isPaymentMethodSupported(it))
        }
    }
}
