/*
 * Hands out the device id used by the SDK; its state lives only in the preferences file, not in
 * memory.
 */
package com.taptap.sdk.kit.internal.identifier

import android.content.Context
import java.util.UUID

object TapIdentifierUtil {

    private const val PREFS = "tapsdk_identifier"
    private const val KEY_DEVICE_ID = "device_id"

    /**
     * A random id made on the first call and kept in the app's preferences, so it stays the same
     * for this installation.
     */
    @JvmStatic
    @Synchronized
    fun getDeviceId(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Synchronized, so two first calls cannot store two ids; apply updates the in-memory
        // preferences at once, so the next call reads the same id.
        return prefs.getString(KEY_DEVICE_ID, null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString(KEY_DEVICE_ID, it).apply()
        }
    }
}
