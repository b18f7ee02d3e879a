/*
 * Checks that isCloudGame answers whether the cloud-gaming daemon's action can be bound in its own
 * package, and that a successful bind is undone before the call returns.
 */
package com.taptap.sdk.login.impl.utils

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Binder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CloudGameUtilsTest {
    private val game = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val app = shadowOf(game.application)

    @Test
    fun cloudGameWhenTheDaemonBindsAndTheBindIsUndone() {
        val daemon = Intent("com.cloud.taptap.gaming.daemon").setPackage("com.cloud.taptap.gaming")
        // Registering a component and a binder for exactly this intent lets Robolectric's
        // bindService connect.
        app.setComponentNameAndServiceForBindServiceForIntent(
            daemon, ComponentName("com.cloud.taptap.gaming", "com.cloud.taptap.gaming.DaemonService"), Binder()
        )

        assertTrue(CloudGameUtils.isCloudGame(game))
        // One unbound connection shows that the probe unbinds once its check is done.
        assertEquals(1, app.unboundServiceConnections.size)
    }

    @Test
    fun notCloudGameWhenNoDaemonBinds() {
        // Robolectric binds any intent unless told that nothing serves it.
        app.declareActionUnbindable("com.cloud.taptap.gaming.daemon")

        assertFalse(CloudGameUtils.isCloudGame(game))
    }
}
