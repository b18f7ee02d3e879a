/*
 * Saves the latest fetched anti-addiction config as JSON under one key of a private preferences
 * file; each save overwrites the last.
 */
package com.taptap.sdk.compliance.internal

import android.content.Context
import com.taptap.sdk.compliance.bean.UserAntiConfig
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.json.TapJson

/**
 * What compliance keeps across launches, in the app's preferences.
 */
internal object TapComplianceSettings {
    const val PREFERENCES = "tap_compliance_settings"
    const val KEY_USER_ANTI_CONFIG = "user_anti_config"

    /** Keeps the last config fetched, as JSON. */
    fun cacheUserAntiConfig(config: UserAntiConfig) {
        // Needs TapTapKit.context set by TapTapSdk.init first; apply writes to disk in the
        // background, so this returns at once.
        TapTapKit.context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
            .putString(KEY_USER_ANTI_CONFIG, TapJson.json.encodeToString(UserAntiConfig.serializer(), config))
            .apply()
    }
}
