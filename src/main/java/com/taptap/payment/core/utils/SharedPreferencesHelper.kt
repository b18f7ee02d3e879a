/*
 * Reads and writes string values in one private preferences file named by SAVE_FILE, opening it
 * through the passed Context on each call.
 */
package com.taptap.payment.core.utils

import android.content.Context
import android.content.SharedPreferences

object SharedPreferencesHelper {
    const val SAVE_FILE = "tap_payment_settings_prefs.xml"

    private fun getDefaultSP(context: Context): SharedPreferences {
        return context.getSharedPreferences(SAVE_FILE, Context.MODE_PRIVATE)
    }

    @JvmStatic
    fun getString(context: Context, key: String?, defValue: String?): String? {
        return getDefaultSP(context).getString(key, defValue)
    }

    /**
     * 异步
     */
    @JvmStatic
    fun putStringWithApplying(context: Context, key: String?, value: String?) {
        // apply updates the in-memory values at once, writes the file in the background and
        // reports no write failure to the caller.
        getDefaultSP(context).edit().putString(key, value).apply()
    }
}
