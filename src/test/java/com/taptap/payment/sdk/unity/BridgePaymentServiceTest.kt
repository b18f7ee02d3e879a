/*
 * Drives the Unity-facing BridgePaymentService through EngineBridge.call the way the engine does:
 * JSON argument strings go in, and an EngineBridgeCallback captures the JSON reply. Each test
 * starts a bare Robolectric Activity and sets it as UnityPlayer.currentActivity, so the bridge has
 * a game activity to work from, and talks to the shared PaymentTestServer. The first test covers
 * rejected initSDK arguments, product retrieval with an unknown id and a purchase of a product
 * that was never retrieved. The second pays an order on the server, restores it and finishes it.
 */
package com.taptap.payment.sdk.unity

import android.app.Activity
import com.taptap.payment.checkout.page.PaymentActivity
import com.taptap.payment.core.PaymentTestServer
import com.taptap.payment.core.awaitUntil
import com.taptap.payment.core.awaitValue
import com.taptap.payment.core.signIn
import com.taptap.payment.iap.api.TapTapIAP
import com.taptap.payment.protocol.bean.TapPaymentResponseCode
import com.taptap.payment.protocol.config.TapPaymentConfig
import com.taptap.sdk.kit.internal.enginebridge.EngineBridge
import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallback
import com.unity3d.player.UnityPlayer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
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
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class BridgePaymentServiceTest {
    private val server get() = PaymentTestServer.server
    private lateinit var game: Activity

    @Before
    fun start() {
        server
        game = Robolectric.buildActivity(Activity::class.java).setup().get()
        UnityPlayer.currentActivity = game
    }

    /** A call as the engine makes it; gives what its callback got so far. */
    private fun call(method: String, args: String): () -> JsonObject? {
        // EngineBridge.call may reply later. The returned lambda gives null until onResult has
        // stored a reply, then parses the latest reply each time it is invoked; answer hands it to
        // awaitValue.
        var answer: String? = null
        EngineBridge.call("BridgePaymentService", method, args, object : EngineBridgeCallback {
            override fun onResult(result: String) { answer = result }
        })
        return { answer?.let { Json.parseToJsonElement(it).jsonObject } }
    }

    private fun answer(method: String, args: String) = awaitValue(call(method, args))

    private fun startSdk() {
        // configJson is itself a JSON document carried as a string inside the arguments, hence the
        // escaped quotes.
        call("initSDK", """{"clientId": "stub_client", "clientToken": "stub_token", "configJson": "{\"regionCode\": 1}"}""")
        signIn(game)
    }

    private val JsonObject.code get() = this["code"]!!.jsonPrimitive.int

    @Test
    fun engineStartsTheSdkAndRetrievesProductsBeforePurchase() {
        // clientId is missing, so initSDK logs an arguments error. The asserts show that enableLog
        // from this rejected call's configJson was still applied, and that the later valid
        // initSDK, whose configJson has no enableLog, turns it back to false.
        call("initSDK", """{"clientToken": "stub_token", "configJson": "{\"enableLog\": true}"}""")
        assertTrue(ShadowLog.getLogsForTag(BridgePaymentServiceImpl.TAG).any { it.msg.startsWith("initSDK arguments error") })
        assertTrue(TapPaymentConfig.enableLog)
        startSdk()
        assertFalse(TapPaymentConfig.enableLog)
        assertNotNull(TapTapIAP.newBuilder().build())

        // The server has no product "nope". The OK reply lists only the two known products in
        // request order and ends its message with the unknown id in brackets.
        val products = answer("retrieveProducts", """{"productIds": ["coins_100", "gems_60", "nope"]}""")
        assertEquals(TapPaymentResponseCode.OK.value, products.code)
        assertEquals(listOf("coins_100", "gems_60"), products["data"]!!.jsonArray.map { it.jsonObject["productId"]!!.jsonPrimitive.content })
        assertTrue(products["message"]!!.jsonPrimitive.content.endsWith("[nope]"))

        // coins_500 exists, as the second test shows, but it was not retrieved in this test, so
        // purchase answers ITEM_UNAVAILABLE with the product id as data.
        val unknown = answer("purchase", """{"productId": "coins_500"}""")
        assertEquals(TapPaymentResponseCode.ITEM_UNAVAILABLE.value, unknown.code)
        assertEquals("coins_500", unknown["data"]!!.jsonPrimitive.content)
        assertEquals(TapPaymentResponseCode.ILLEGAL_ARGUMENT.value, answer("retrieveProducts", "{}").code)
    }

    @Test
    fun engineRestoresAndFinishesAPaidPurchase() {
        startSdk()
        // Retrieving coins_500 first lets the purchase go ahead instead of answering
        // ITEM_UNAVAILABLE.
        answer("retrieveProducts", """{"productIds": ["coins_500"]}""")
        // The purchase's own callback is never awaited. The test waits until PaymentActivity is
        // started from the game activity, then marks the server's newest order paid directly.
        call("purchase", """{"productId": "coins_500", "obfuscatedAccountId": "role-9"}""")
        awaitUntil { shadowOf(game).nextStartedActivity?.component?.className == PaymentActivity::class.java.name }
        val orderId = server.lastOrderId()!!
        server.markOrderPaid(orderId)

        val restored = answer("restorePurchase", "{}")
        assertEquals(TapPaymentResponseCode.OK.value, restored.code)
        val purchase = restored["data"]!!.jsonArray.map { it.jsonObject }.single { it["orderId"]!!.jsonPrimitive.content == orderId }
        assertEquals(1, purchase["purchaseState"]!!.jsonPrimitive.int)

        // The order id is passed as transactionId. The stub server sets state 4 only on
        // /order/v1/finish, for a PAID order whose purchase token matches, so reaching 4 shows the
        // SDK made that call with the restored token.
        call("finishTransaction", """{"transactionId": "$orderId"}""")
        awaitUntil { server.order(orderId)!!["state"]!!.jsonPrimitive.int == 4 }
    }
}
