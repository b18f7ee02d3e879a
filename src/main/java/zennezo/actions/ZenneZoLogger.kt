/*
 * error is a shortcut for the ERROR priority, every message goes under the same tag, and the
 * companion holds the one shared instance.
 */
package zennezo.actions

import android.util.Log

// The plug-in's log, written to logcat under the tag "ZenneZo"; levels are android.util.Log priorities.
class ZenneZoLogger {
    fun log(level: Int, msg: String) {
        Log.println(level, "ZenneZo", msg)
    }

    fun error(msg: String) = log(Log.ERROR, msg)

    companion object {
        val instance = ZenneZoLogger()
    }
}
