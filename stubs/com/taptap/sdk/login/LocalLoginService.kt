// Stands in for the platform's sign-in service (the platform sign-in), which is not rebuilt here: it signs
// one local account in at once, with a fresh access token.
package com.taptap.sdk.login

import android.app.Activity
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.login.api.LoginService
import com.taptap.sdk.servicemanager.annotation.Service
import java.util.UUID

@Service
class LocalLoginService : LoginService {

    override var currentTapAccount: TapTapAccount? = null
        private set

    override fun getAccount(): String? =
        currentTapAccount?.let { TapJson.json.encodeToString(TapTapAccount.serializer(), it) }

    override fun <T> loginWithScopes(
        activity: Activity,
        scopes: Array<String>,
        callback: TapTapCallback<T>,
        clazz: Class<T>,
    ) {
        // Scopes and activity are ignored; a second call gives the same account and token until
        // logout.
        val account = currentTapAccount
            ?: TapTapAccount(LOCAL_OPEN_ID, AccessToken(UUID.randomUUID().toString())).also { currentTapAccount = it }
        @Suppress("UNCHECKED_CAST")
        callback.onSuccess((if (clazz == String::class.java) getAccount() else account) as T)
    }

    override fun logout() {
        currentTapAccount = null
    }

    companion object {
        const val LOCAL_OPEN_ID = "local-player"
    }
}
