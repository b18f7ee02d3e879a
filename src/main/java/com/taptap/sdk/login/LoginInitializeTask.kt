/*
 * Runs at SDK start and logs, under the tag TapLogin, the game's client id and the signed-in
 * account's open id.
 */
package com.taptap.sdk.login

import android.content.Context
import com.taptap.sdk.initializer.api.option.TapTapSdkOptions
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.login.api.LoginService
import com.taptap.sdk.servicemanager.ServiceManager
import com.taptap.sdk.startup.annotation.Initialize
import com.taptap.sdk.startup.task.InitializeTask

/**
 * The sign-in module's start, which the payment modules start after.
 */
@Initialize
class LoginInitializeTask : InitializeTask {

    override fun execute(context: Context, options: TapTapSdkOptions) {
        // The sign-in service may be absent and the account may be null; the log then shows null.
        val account = ServiceManager.getService(LoginService::class.java)?.currentTapAccount
        TapLogger.logd("TapLogin", "started for ${options.clientId}, signed in: ${account?.openId}")
    }
}
