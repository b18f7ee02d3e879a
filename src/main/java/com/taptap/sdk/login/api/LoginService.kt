/*
 * Declares the sign-in service that modules look up through ServiceManager: read the current
 * account, sign in with scopes through a callback, or sign out. clazz is passed because T is
 * erased at run time, so the implementation needs it to pick the result form.
 */
package com.taptap.sdk.login.api

import android.app.Activity
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.login.TapTapAccount
import com.taptap.sdk.servicemanager.ServiceManager

/**
 * The platform's sign-in.
 */
interface LoginService : ServiceManager.Service {

    /** The signed-in account, or null. */
    val currentTapAccount: TapTapAccount?

    /** The signed-in account as JSON (with its "openid"), or null. */
    fun getAccount(): String?

    /**
     * Signs in with [scopes]; [callback] gets the account as a [TapTapAccount], or as its JSON
     * when [clazz] is String.
     */
    fun <T> loginWithScopes(activity: Activity, scopes: Array<String>, callback: TapTapCallback<T>, clazz: Class<T>)

    fun logout()
}
