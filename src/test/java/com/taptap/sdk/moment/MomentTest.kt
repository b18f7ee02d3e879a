/*
 * Drives the moment module through the engine bridge, as a game engine would, against a StubServer
 * started for each test instance. Bridge results are JSON strings holding a code and an optional
 * msg, collected in results. await pumps the main looper until an entry with the wanted code
 * exists, then returns its msg. The tests cover publish, notices, opening a scene in the payment
 * web activity and closing it through a confirm dialog. They also cover token handoff to the page,
 * the notice xua for a cn client, and the view size rule.
 */
package com.taptap.sdk.moment

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup.LayoutParams
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import com.taptap.payment.checkout.page.checkout.PaymentWebViewActivity
import com.taptap.sdk.awaitMain
import com.taptap.sdk.initializer.api.option.TapTapSdkOptions
import com.taptap.sdk.kit.internal.enginebridge.EngineBridge
import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallback
import com.taptap.sdk.login.api.LoginService
import com.taptap.sdk.moment.legacy.entity.NoticeInfo
import com.taptap.sdk.moment.legacy.widget.JavaScriptBridgeWebView
import com.taptap.sdk.moment.model.Orientation
import com.taptap.sdk.moment.wrapper.AccessTokenUtils
import com.taptap.sdk.moment.wrapper.NoticeUtils
import com.taptap.sdk.moment.wrapper.ViewSizeUtils
import com.taptap.sdk.servicemanager.ServiceManager
import com.taptap.sdk.startSdkOnStubServer
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonPrimitive
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class MomentTest {
  private val game = Robolectric.buildActivity(Activity::class.java).setup().get()
  private val server = startSdkOnStubServer(game)
  private val results = mutableListOf<Pair<Int, String?>>()

  @After
  fun stop() = server.stop()

  private fun call(method: String, args: String? = null) = EngineBridge.call("BridgeMomentService", method, args, null)

  /**
   * Returns the first match, so a code reported twice yields its earliest msg.
   */
  private fun await(code: Int): String? {
    awaitMain { results.any { it.first == code } }
    return results.first { it.first == code }.second
  }

  @Test
  fun engineDrivesTheMomentPageThroughTheBridge() {
    // The callback must be registered first; results of later bridge calls reach the test only
    // through it.
    EngineBridge.call("BridgeMomentService", "setCallback", null, object : EngineBridgeCallback {
      override fun onResult(result: String) {
        // An absent or empty msg is stored as null.
        JSONObject(result).let { results += it.getInt("code") to it.optString("msg").takeIf { m -> m.isNotEmpty() } }
      }
    })

    call("publish", """{"publishMetaData": "{\"content\": \"first clear\"}"}""")
    // The malformed publish sends no request: the server's last publish request still carries the
    // first content, and the success msg is a post id starting with post_.
    call("publish", """{"publishMetaData": "not json"}""")
    val postId = await(TapTapMoment.CALLBACK_CODE_PUBLISH_SUCCESS)
    assertEquals("first clear", server.lastRequest("/moment/v1/publish")!!.body["content"]!!.jsonPrimitive.content)
    assertTrue(postId!!.startsWith("post_"))

    call("fetchNotification")
    assertEquals("1", await(TapTapMoment.CALLBACK_CODE_GET_NOTICE_SUCCESS))
    // With the SDK started with 1 as its third option, xua names itkMomentsIntl; the cn test below
    // uses 0 and gets itkMoments.
    assertTrue(server.lastRequest("/moment/v1/notice")!!.query["xua"]!!.startsWith("V=1&PN=itkMomentsIntl&VN_CODE="))

    call("openScene", """{"sceneId": "events"}""")
    // openScene starts PaymentWebViewActivity with the page URL as an extra, and reading that URL
    // from the server shows it serves the events scene.
    val intent = shadowOf(game.application).nextStartedActivity
    val url = intent.getStringExtra(PaymentWebViewActivity.INTENT_PARAMS_URL)!!
    assertTrue(URL(url).readText().contains("Moments: events"))
    // Building the activity from that intent makes the page appear, which is reported with the URL
    // as msg.
    val page = Robolectric.buildActivity(PaymentWebViewActivity::class.java, intent).setup()
    assertEquals(url, await(TapTapMoment.CALLBACK_CODE_MOMENT_APPEAR))

    call("closeWithConfirmWindow", """{"title": "Leave?", "content": "Back to the game"}""")
    awaitMain { ShadowAlertDialog.getLatestAlertDialog() != null }
    // The negative button cancels and leaves the page open; the dialog record is then reset, so
    // the next wait sees only the new dialog.
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
    await(TapTapMoment.CALLBACK_CODE_CLOSE_CANCEL)
    ShadowAlertDialog.reset()
    call("closeWithConfirmWindow", """{"title": "Leave?", "content": "Back to the game"}""")
    awaitMain { ShadowAlertDialog.getLatestAlertDialog() != null }
    val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    assertEquals("Leave?", shadowOf(dialog).title)
    // The positive button closes the page: the activity finishes, and after destroy the disappear
    // code arrives with no msg.
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    awaitMain { page.get().isFinishing }
    page.destroy()
    assertEquals(null, await(TapTapMoment.CALLBACK_CODE_MOMENT_DISAPPEAR))
  }

  @Test
  fun noticeUtilsNamesTheCnClientInItsXua() = runBlocking {
    // Re-inits the moment module with 0 as the third option; finally restores the options the
    // shared helper uses, so later tests see the same setup.
    TapMomentInternal.init(TapTapSdkOptions("cn-game", "token", 0))
    try {
      assertEquals(NoticeInfo("cn-game", 0), NoticeUtils.getNoticeInfo("cn-game").getOrThrow())
      assertTrue(server.lastRequest("/moment/v1/notice")!!.query["xua"]!!.startsWith("V=1&PN=itkMoments&"))
    } finally {
      TapMomentInternal.init(TapTapSdkOptions("stub-client", "stub-token", 1))
    }
  }

  @Test
  fun pageGetsTheTokenSignsInAndIsSignedOutOnAListedError() {
    val login = ServiceManager.getService(LoginService::class.java)!!
    // Start signed out so the first token request fails.
    login.logout()
    val answers = mutableListOf<String>()
    val bridge = object : JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback {
      override fun onResult(result: String) {
        answers += result
      }
    }

    // The sequence is: token while signed out fails; the first loginByTap signs in and answers
    // with the token; the second answers that a token is already set; token then returns the same
    // token.
    AccessTokenUtils.getAccessToken(bridge)
    AccessTokenUtils.loginByTap(game, bridge)
    AccessTokenUtils.loginByTap(game, bridge)
    AccessTokenUtils.getAccessToken(bridge)

    val token = Json.encodeToString(login.currentTapAccount!!.sdkToken)
    assertEquals(listOf("""{"err":"failed","msg":"empty access token"}""", token, """{"err":"accessToken not empty"}""", token), answers)
    // Signing in also broadcasts the token under the moment login-success action.
    val broadcast = shadowOf(game.application).broadcastIntents.last()
    assertEquals("login_success.moment.taptap.action" to token, broadcast.action to broadcast.getStringExtra("token"))
    // authDenied signs out only when the response error is among the listed codes: invalid_request
    // against access_denied keeps the account, while an uppercase ACCESS_DENIED still matches
    // access_denied and clears it.
    AccessTokenUtils.authDenied("""{"success": false, "data": {"error": "invalid_request"}}""", "access_denied")
    assertNotNull(login.currentTapAccount)
    AccessTokenUtils.authDenied("""{"success": false, "data": {"error": "ACCESS_DENIED"}}""", "forbidden", "access_denied")
    assertNull(login.currentTapAccount)
  }

  @Test
  @Config(qualifiers = "w360dp-h640dp-mdpi")
  fun viewTakesSixTenthsOfTheShorterSidePlus84dp() {
    val view = View(game).apply { layoutParams = LayoutParams(1, 1) }

    ViewSizeUtils.update(view, Orientation.PORTRAIT)
    // Portrait fills the width and takes 300 in height; landscape swaps the two.
    assertEquals(MATCH_PARENT to 300, view.layoutParams.width to view.layoutParams.height)
    ViewSizeUtils.update(view, Orientation.LANDSCAPE)
    assertEquals(300 to MATCH_PARENT, view.layoutParams.width to view.layoutParams.height)
  }
}
