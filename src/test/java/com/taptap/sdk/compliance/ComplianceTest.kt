/*
 * Tests the compliance module against a StubServer: fetching the user's anti-addiction config, and
 * the callback classes that feed codes into the compliance flow. Each instance builds an Activity
 * and starts the SDK. Callback results go to outcomes, and message-callback codes with their
 * description extra go to messages. The @After step clears the current user and stops the server
 * so no state carries into the next test.
 */
package com.taptap.sdk.compliance

import android.app.Activity
import android.content.Context
import com.taptap.sdk.awaitMain
import com.taptap.sdk.compliance.api.ConfigApi
import com.taptap.sdk.compliance.bean.IdentityVerifyState
import com.taptap.sdk.compliance.bean.UserAntiConfig
import com.taptap.sdk.compliance.internal.StartupWithTapTapCallback
import com.taptap.sdk.compliance.internal.SubmitPaymentCallback
import com.taptap.sdk.compliance.internal.TapComplianceInternal
import com.taptap.sdk.compliance.internal.TapComplianceSettings
import com.taptap.sdk.compliance.internal.VerifyFromServerCallback
import com.taptap.sdk.compliance.internal.VerifyWithTapTokenCallback
import com.taptap.sdk.compliance.model.UserModel
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.startSdkOnStubServer
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ComplianceTest {
    private val game = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val server = startSdkOnStubServer(game)
    private val outcomes = mutableListOf<Any>()
    private val messages = mutableListOf<Pair<Int, String?>>()

    /**
     * Success values are stored as they are and failures as "fail: <message>", so one list
     * comparison checks both the order and the kind of each answer.
     */
    private fun <T> recorder() = object : TapTapCallback<T> {
        override fun onSuccess(result: T) { outcomes += result as Any }
        override fun onFail(exception: TapTapException) { outcomes += "fail: ${exception.message}" }
    }

    init {
        TapComplianceInternal.messageCallback = { code, extras -> messages += code to extras["description"] }
    }

    @After
    fun stop() {
        UserModel.currentUser = null
        server.stop()
    }

    @Test
    fun configOfTheUsersTokenIsCachedAndSetOnTheUser() {
        val user = UserModel("player-1", "anti-token").also { UserModel.currentUser = it }
        runBlocking { ConfigApi.fetchUserAntiConfig(recorder()) }
        // With no current user the second fetch has no anti token to send, so it fails with the
        // missing-header message.
        UserModel.currentUser = null
        runBlocking { ConfigApi.fetchUserAntiConfig(recorder()) }
        // Answers come back on the main looper from another thread, so wait for both before
        // asserting.
        awaitMain { outcomes.size == 2 }

        val config = UserAntiConfig("player-1", "android", "anti-token")
        assertEquals(listOf(config, "fail: missing X-TAP-Anti-Addiction-Token"), outcomes)
        // A success also sets the config on the user object and stores it as JSON under the
        // compliance preferences key.
        assertEquals(config, user.antiConfig)
        val prefs = game.getSharedPreferences(TapComplianceSettings.PREFERENCES, Context.MODE_PRIVATE)
        assertTrue(prefs.getString(TapComplianceSettings.KEY_USER_ANTI_CONFIG, null)!!.contains("\"user_identifier\":\"player-1\""))
    }

    @Test
    fun callbacksReachTheComplianceFlow() {
        StartupWithTapTapCallback(game).onFail(TapTapException("offline"))
        VerifyFromServerCallback(game).onSuccess(IdentityVerifyState.FAIL)
        VerifyWithTapTokenCallback(game).onFail(TapTapException("offline"))
        // With no current user these callbacks report at once, with no looper pumping: a startup
        // failure as 1200, and both verification failures as 9002.
        assertEquals(listOf(1200 to "应用配置参数无效", 9002 to "identity verification failed", 9002 to "identity verification failed"), messages)

        messages.clear()
        UserModel.currentUser = UserModel("player-2", "anti-token")
        StartupWithTapTapCallback(game).onSuccess(null)
        VerifyFromServerCallback(game).onSuccess(IdentityVerifyState.SUCCESS)
        // With a user set, startup success and a SUCCESS verify state each end in 500 with no
        // description, but only after work off the main thread.
        awaitMain { messages.size == 2 }
        assertEquals(listOf(500 to null, 500 to null), messages)

        SubmitPaymentCallback(recorder()).onSuccess(JsonPrimitive("ok"))
        SubmitPaymentCallback(recorder()).onFail(TapTapException("declined"))
        // A null callback drops the result, so only the first two calls reach outcomes.
        SubmitPaymentCallback(null).onSuccess(JsonPrimitive("dropped"))
        assertEquals(listOf(JsonPrimitive("ok"), "fail: declined"), outcomes)
    }
}
