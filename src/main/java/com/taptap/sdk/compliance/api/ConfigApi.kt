/*
 * Fetches the current user's anti-addiction config and hands it to a callback. The user id goes as
 * a query parameter and the access token as a header. A decoded result is cached in settings and
 * stored on the user model before onSuccess runs on the main thread. Any error goes to onFail
 * instead.
 */
package com.taptap.sdk.compliance.api

import com.taptap.sdk.compliance.bean.UserAntiConfig
import com.taptap.sdk.compliance.extensions.dispatchMain
import com.taptap.sdk.compliance.internal.TapComplianceInternal
import com.taptap.sdk.compliance.internal.TapComplianceSettings
import com.taptap.sdk.compliance.internal.api
import com.taptap.sdk.compliance.model.UserModel
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.kit.internal.logInfo
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.decodeFromJsonElement

internal object ConfigApi {

    suspend fun fetchUserAntiConfig(callback: TapTapCallback<UserAntiConfig>) {
        logInfo("fetchUserAntiConfig: hasToken=${UserModel.currentUser?.accessToken != null}")
        runCatching {
            val query = mutableMapOf("platform" to "android")
            query["user_identifier"] = TapComplianceInternal.getUserId()
            val header = mutableMapOf<String, String>()
            // Without a current user or token, the header is still sent with an empty value.
            header["X-TAP-Anti-Addiction-Token"] = UserModel.currentUser?.accessToken ?: ""
            val element: JsonElement? = api.get("/anti-addiction/v1/get-config-by-token", query, header)
            // a response that cannot be decoded is logged and treated as empty
            val antiConfig: UserAntiConfig? = if (element != null) {
                try {
                    TapJson.json.decodeFromJsonElement<UserAntiConfig>(element)
                } catch (e: Exception) {
                    TapLogger.loge("TapJson", throwable = e)
                    null
                }
            } else {
                null
            }
            // A null response and a failed decode both end here, so the caller gets onFail rather
            // than a null success.
            antiConfig ?: throw IllegalStateException("empty compliance response")
        }.onSuccess { antiConfig ->
            TapComplianceSettings.cacheUserAntiConfig(antiConfig)
            // Both stores finish before the callback is posted, so onSuccess code sees the new
            // config.
            UserModel.updateUserAntiConfig(antiConfig)
            dispatchMain {
                callback.onSuccess(antiConfig)
            }
        }.onFailure { e ->
            dispatchMain {
                // The thrown message, which may be null, is passed through.
                callback.onFail(TapTapException(e.message))
            }
        }

    }
}
