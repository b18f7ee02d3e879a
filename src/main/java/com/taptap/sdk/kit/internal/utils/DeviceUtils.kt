/*
 * Reads device facts: build brand and model, the locale's display name, the real screen size, and
 * whether the app's data directory lies outside its own package.
 */
package com.taptap.sdk.kit.internal.utils

import android.content.Context
import android.os.Build
import android.util.DisplayMetrics
import android.view.WindowManager
import com.taptap.sdk.kit.internal.TapTapKit
import java.util.Locale

object DeviceUtils {

    @JvmStatic
    fun getDeviceBrand(): String = Build.BRAND

    @JvmStatic
    fun getDeviceModel(): String = Build.MODEL

    @JvmStatic
    fun getManufacturer(): String = Build.MANUFACTURER

    @JvmStatic
    fun getModel(): String = Build.MODEL

    @JvmStatic
    fun getCurLanguageDisplayName(): String = Locale.getDefault().displayName

    /**
     * The full screen size in pixels: [height, width].
     */
    @JvmStatic
    fun getDeviceSize(context: Context): IntArray {
        // getRealMetrics gives the whole display including system bars, unlike the resources'
        // display metrics.
        val metrics = DisplayMetrics()
        @Suppress("DEPRECATION")
        (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getRealMetrics(metrics)
        // Height comes first, so callers must read index 0 as height and index 1 as width.
        return intArrayOf(metrics.heightPixels, metrics.widthPixels)
    }

    /**
     * True when the app runs inside another app's sandbox (a "dual app" or virtual space): its data
     * folder then is not its own package's.
     */
    @JvmStatic
    fun isRunInSandbox(): Boolean {
        val context = TapTapKit.context
        // A null dataDir reports true, since the package name is not found in it; e.g. dataDir
        // /data/user/0/com.example.game with that package gives false.
        return !context.applicationInfo.dataDir.orEmpty().contains(context.packageName)
    }
}
