/*
 * Runs the compliance check for the current user and reports results to the game as numeric codes
 * with string extras. checkUserIdentification fetches the user's anti-addiction config through
 * ConfigApi; success reports CODE_LOGIN_SUCCESS, failure CODE_IDENTIFY_FAIL with the error
 * message. Verification outcomes come back through handleVerifyResult, which fetches again after
 * success, and every report passes through notifyMessageInternal, which logs it and calls
 * messageCallback.
 */
package com.taptap.sdk.compliance.internal

import android.app.Activity
import com.taptap.sdk.compliance.api.ConfigApi
import com.taptap.sdk.compliance.bean.IdentityVerifyState
import com.taptap.sdk.compliance.bean.UserAntiConfig
import com.taptap.sdk.compliance.model.UserModel
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.logInfo
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

internal object TapComplianceInternal {
    /** The user may play. */
    const val CODE_LOGIN_SUCCESS = 500

    /** The user's identity could not be verified; extras: "description". */
    const val CODE_IDENTIFY_FAIL = 9002

    /** The game's listener of compliance messages: a code and its extras. */
    var messageCallback: ((code: Int, extras: Map<String, String>) -> Unit)? = null

    /**
     * Empty text when no user is current.
     */
    fun getUserId(): String = UserModel.currentUser?.userId.orEmpty()

    /**
     * The user counts as identified when the server answers their anti-addiction config for their
     * token.
     */
    fun checkUserIdentification(activity: Activity) {
        // Each call launches on a new main-dispatcher scope, so the fetch starts on the main
        // thread.
        MainScope().launch {
            ConfigApi.fetchUserAntiConfig(object : TapTapCallback<UserAntiConfig> {
                override fun onSuccess(result: UserAntiConfig) {
                    notifyMessageInternal(CODE_LOGIN_SUCCESS, emptyMap())
                }

                override fun onFail(exception: TapTapException) {
                    // A null message becomes an empty description, so the key is always present.
                    notifyMessageInternal(CODE_IDENTIFY_FAIL, mapOf("description" to exception.message.orEmpty()))
                }
            })
        }
    }

    fun notifyMessageInternal(code: Int, extras: Map<String, String>) {
        logInfo("notifyMessage: code=$code, extras=$extras")
        // With no listener set, the message is only logged.
        messageCallback?.invoke(code, extras)
    }

    /** A verified user is checked again; otherwise the game is told. */
    fun handleVerifyResult(activity: Activity, state: IdentityVerifyState) {
        // SUCCESS reports nothing until the new fetch ends, then 500 or 9002; FAIL reports 9002 at
        // once.
        when (state) {
            IdentityVerifyState.SUCCESS -> checkUserIdentification(activity)
            IdentityVerifyState.FAIL ->
                notifyMessageInternal(CODE_IDENTIFY_FAIL, mapOf("description" to "identity verification failed"))
        }
    }

    /** A verification request that failed counts as a failed verification. */
    fun handleVerifyError(activity: Activity) {
        handleVerifyResult(activity, IdentityVerifyState.FAIL)
    }
}
