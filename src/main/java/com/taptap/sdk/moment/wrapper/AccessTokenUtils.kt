/*
 * Helpers that JavaScript bridge callbacks use to read, obtain and revoke the login token. Every
 * helper goes through one LoginService, which is looked up lazily from ServiceManager.
 * getAccessToken and loginByTap answer with the token encoded as JSON, or with an error object
 * that has an err key and sometimes a msg key. After a successful login, loginByTap also
 * broadcasts the token locally.
 */
package com.taptap.sdk.moment.wrapper

import android.app.Activity
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.login.TapTapAccount
import com.taptap.sdk.login.api.LoginService
import com.taptap.sdk.moment.legacy.utils.SimpleLocalBroadcastManager
import com.taptap.sdk.moment.legacy.widget.JavaScriptBridgeWebView
import com.taptap.sdk.servicemanager.ServiceManager
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.json.JSONException
import org.json.JSONObject

class AccessTokenUtils private constructor() {
  companion object {
    /**
     * The cast throws on first access if the service is absent or is not a LoginService. After a
     * successful first access, lazy caches the result.
     */
    private val tapLoginServiceDelegate = lazy {
      ServiceManager.getService(LoginService::class.java) as LoginService
    }

    private fun errResponse2Json(err: String): String {
      return try {
        // Produces, for example, {"err":"login cancel"}. If building the object fails, the
        // fallback is an empty object.
        JSONObject().apply { put("err", err) }.toString()
      } catch (e: Exception) {
        e.printStackTrace()
        "{}"
      }
    }

    private fun errResponse2Json(err: String, msg: String): String {
      return try {
        JSONObject().apply {
          put("err", err)
          put("msg", msg)
        }
      } catch (e: Exception) {
        e.printStackTrace()
        "{}"
      }.toString()
    }

    internal fun getTapLoginService(): LoginService {
      return tapLoginServiceDelegate.value
    }

    // Logs the current account out when the response reports one of the given errors.
    @JvmStatic
    @Throws(JSONException::class)
    fun authDenied(data: String, vararg errors: String) {
      val currentAccount = getTapLoginService().currentTapAccount
      if (currentAccount?.sdkToken != null) {

        // This is reached only when an SDK token exists. Malformed data throws JSONException to
        // the caller. A missing error field inside data also throws, through getString.
        val json = JSONObject(data)
        val success = json.optBoolean("success", false)
        if (!success) {
          val error = json.optJSONObject("data") ?: return
          for (s in errors) {
            // The comparison ignores case, so "ABC" in the response matches an "abc" argument. The
            // first match logs out and stops the loop.
            if (s.equals(error.getString("error"), true)) {
              getTapLoginService().logout()
              return
            }
          }
        }
      }
    }

    @JvmStatic
    fun getAccessToken(callback: JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback) {
      try {
        val token = getTapLoginService().currentTapAccount?.sdkToken
        callback.onResult(
          if (token == null) {
            errResponse2Json("failed", "empty access token")
          } else {
            Json.encodeToString(token)
          }
        )
      } catch (e: Exception) {
        // If anything above throws, the error is only printed and the callback gets no answer.
        e.printStackTrace()
      }
    }

    @JvmStatic
    fun loginByTap(activity: Activity, callback: JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback) {
      val account = getTapLoginService().currentTapAccount
      // An existing token ends the call with an error instead of starting a second login.
      if (account?.sdkToken != null) {
        callback.onResult(errResponse2Json("accessToken not empty"))
        return
      }
      getTapLoginService()
        .loginWithScopes(
          activity,
          arrayOf("public_profile"),
          object : TapTapCallback<TapTapAccount> {
            override fun onCancel() {
              super.onCancel()
              callback.onResult(errResponse2Json("login cancel"))
            }

            override fun onFail(exception: TapTapException) {
              callback.onResult(errResponse2Json(exception.message ?: ""))
            }

            override fun onSuccess(result: TapTapAccount) {
              // Encodes the token the service holds after login, not the returned account. The
              // same JSON goes to the bridge first and is then broadcast under the "token" key.
              val tokenJson = Json.encodeToString(getTapLoginService().currentTapAccount?.sdkToken)
              callback.onResult(tokenJson)
              SimpleLocalBroadcastManager.getInstance()
                .sendBroadcast(
                  "login_success.moment.taptap.action",
                  mapOf(Pair("token", tokenJson))
                )
            }
          },
          TapTapAccount::class.java
        )
    }
  }
}
