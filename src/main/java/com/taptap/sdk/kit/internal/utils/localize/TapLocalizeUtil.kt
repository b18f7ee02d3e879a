/*
 * Gives SDK screens a context whose configuration copies the given one but uses the JVM default
 * locale, so resource lookups follow it.
 */
package com.taptap.sdk.kit.internal.utils.localize

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

object TapLocalizeUtil {

    /**
     * The context an SDK screen attaches: its resources follow the current locale.
     */
    @JvmStatic
    fun wrapperContext(context: Context?): Context? {
        // A null context, or one without resources, is returned unchanged.
        val configuration = Configuration(context?.resources?.configuration ?: return context)
        configuration.setLocale(Locale.getDefault())
        return context.createConfigurationContext(configuration)
    }
}
