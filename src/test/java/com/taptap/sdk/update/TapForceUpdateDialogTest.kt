/*
 * Covers the force-update result model and its two dialogs. serverJson is one server answer whose
 * three links spell the session placeholder in different letter case, and result decodes a fresh
 * copy on each call. The activity is created lazily and starts the SDK on first use, so only tests
 * that show a dialog pay for it. Dialogs are checked through their views after idling the main
 * looper.
 */
package com.taptap.sdk.update

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import com.taptap.sdk.core.TapTapSdk
import com.taptap.sdk.core.TapTapSdkOptions
import com.taptap.sdk.kit.internal.extensions.toDateString
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.update.bean.ForceUpdateResult
import com.taptap.sdk.update.dialog.TapForceUpdateDialog
import com.taptap.sdk.update.dialog.TapForceUpdateErrorDialog
import com.taptap.sdk.update.internal.UpdateTracker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class TapForceUpdateDialogTest {

    /**
     * {SID}, {sid} and {Sid} are all expected to end up replaced by the same session id.
     */
    private val serverJson = """{"latest_info":{"version_name":"2.1.0","release_time":1700000000,
        "whats_new":"Bug fixes"},"app_id":7,"developer_name":"Dev","update_type":1,
        "update_url":"https://store.example/app?sid={SID}","update_uri":"store://app?sid={sid}",
        "links":[{}],"download":{"url":"https://cdn.example/a.apk?sid={Sid}","version_name":"2.1.0"}}"""

    // the game starts the SDK before the update check shows a dialog
    private val activity by lazy {
        Robolectric.buildActivity(Activity::class.java).setup().get().also {
            TapTapSdk.init(it, TapTapSdkOptions("client", "token", 0))
        }
    }

    private fun result() = TapJson.decodeFromString<ForceUpdateResult>(serverJson)

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun forceUpdateResultPutsSessionIdInEveryLink() {
        val result = result()
        assertEquals("2.1.0", result.forceUpdateInfo.versionName)
        // appInfo joins developer_name with a version label and version_name.
        assertEquals("Dev 版本号: 2.1.0", result.appInfo)

        // After updateSessionId, every placeholder form in the update URL, the update URI and the
        // download URL is replaced by UpdateTracker.sessionId.
        result.updateSessionId()

        val sid = UpdateTracker.sessionId
        assertEquals("https://store.example/app?sid=$sid", result.updateUrl)
        assertEquals("store://app?sid=$sid", result.updateUri)
        assertEquals("https://cdn.example/a.apk?sid=$sid", result.download.url)
    }

    @Test
    fun forceUpdateDialogShowsVersionAndStaysUpOnUpdate() {
        var confirmed = 0
        val dialog = TapForceUpdateDialog(activity, result()) { confirmed++ }
        dialog.show()
        idleMain()
        val root = dialog.window!!.decorView

        assertEquals("2.1.0", root.text(R.id.force_update_game_version))
        // release_time is in seconds and is rendered through toDateString.
        assertEquals(1700000000L.toDateString(), root.text(R.id.force_update_date))
        assertEquals("Bug fixes", root.text(R.id.force_update_content))
        assertEquals("Exit", root.text(R.id.force_update_exit))
        assertEquals("Update", root.text(R.id.force_update_confirm))
        // The tips stay visible because no package named STORE_PACKAGE is installed here.
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.tips_container).visibility)

        root.findViewById<View>(R.id.force_update_confirm).performClick()
        // A back press is ignored, so a force update can't be dismissed: the dialog is still
        // showing and the confirm was counted exactly once.
        dialog.onBackPressed()
        idleMain()
        assertEquals(1, confirmed)
        assertTrue(dialog.isShowing)
        // The confirm click is also logged under the open-log tag.
        assertTrue(ShadowLog.getLogsForTag("TapOpenlog").any { "tap_update_confirm_but" in it.msg })
    }

    @Test
    fun forceUpdateDialogExitIsScheduledAfterItsDelay() {
        val dialog = TapForceUpdateDialog(activity, result()) {}
        dialog.show()
        idleMain()

        dialog.findViewById<View>(R.id.force_update_exit).performClick()

        // The exit waits on the main looper; the test does not run it.
        val next = shadowOf(Looper.getMainLooper()).nextScheduledTaskTime.toMillis()
        // The exit task is posted 300 ms ahead; the dialog stays up because the looper is never
        // advanced that far.
        assertEquals(300L, next - SystemClock.uptimeMillis())
        assertTrue(dialog.isShowing)
    }

    @Test
    fun forceUpdateDialogHidesTipsWhenStoreAppInstalled() {
        // With STORE_PACKAGE installed, the tips container is GONE right after show, with no
        // idling needed.
        shadowOf(activity.packageManager).installPackage(
            android.content.pm.PackageInfo().apply { packageName = STORE_PACKAGE }
        )
        val dialog = TapForceUpdateDialog(activity, result()) {}
        dialog.show()

        assertEquals(View.GONE, dialog.findViewById<View>(R.id.tips_container).visibility)
    }

    @Test
    fun errorDialogRetriesOrCancels() {
        var retried = 0
        val retry = TapForceUpdateErrorDialog(activity) { retried++ }
        retry.show()
        val root = retry.window!!.decorView
        assertEquals("Retry", root.text(R.id.update_error_dialog_retry))
        assertEquals("Cancel", root.text(R.id.update_error_dialog_cancel))

        // Retry dismisses the dialog and runs the callback once; cancel dismisses it without
        // calling the callback, so the count stays at 1.
        root.findViewById<View>(R.id.update_error_dialog_retry).performClick()
        assertFalse(retry.isShowing)
        assertEquals(1, retried)

        val cancel = TapForceUpdateErrorDialog(activity) { retried++ }
        cancel.show()
        cancel.findViewById<View>(R.id.update_error_dialog_cancel).performClick()
        assertFalse(cancel.isShowing)
        assertEquals(1, retried)
    }

    private companion object {
        const val STORE_PACKAGE = "com.taptap"
    }
}
