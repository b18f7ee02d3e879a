/*
 * Exposes the device's API level, read on each access.
 */
package zennezo.actions

import android.os.Build

object ZenneZoInternal {
    // The Android SDK level the plug-in runs on.
    val sdkVersion: Int
        get() = Build.VERSION.SDK_INT
}
