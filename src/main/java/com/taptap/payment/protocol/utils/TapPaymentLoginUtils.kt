/*
 * Reads login state from the LoginService found through ServiceManager, which is fetched lazily on
 * first use, and starts a login that requests the basic_info scope.
 */
package com.taptap.payment.protocol.utils

import android.app.Activity
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.login.api.LoginService
import com.taptap.sdk.servicemanager.ServiceManager
import org.json.JSONObject

internal object TapPaymentLoginUtils {

    const val OPEN_ID_PARAMS_KEY = "openid"

    private val loginService: LoginService by lazy {
        ServiceManager.getService(LoginService::class.java) as LoginService
    }

    /**
     * Parses the account string as JSON and reads openid; a missing account, a missing key or
     * unparseable JSON each give an empty string, and only a parse failure is reported.
     */
    fun getOpenId(): String {
        return loginService.getAccount()?.let {
            try {
                JSONObject(it)
                    .optString(OPEN_ID_PARAMS_KEY)
            } catch (e : Exception) {
                e.report()
                ""
            }
        }?: ""
    }

    fun hasLogin(): Boolean {
        return loginService.getAccount().isNullOrBlank().not()
    }

    fun login(activity: Activity, loginCallback: TapTapCallback<String>) {
        loginService.loginWithScopes(activity, arrayOf("basic_info"), loginCallback, String::class.java)
    }
}
