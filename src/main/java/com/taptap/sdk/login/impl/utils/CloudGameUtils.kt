/*
 * Holds a one-shot environment probe that tries to bind a service in a fixed package. The answer
 * comes only from whether the bind was accepted. No binder is ever used.
 */
package com.taptap.sdk.login.impl.utils

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder

object CloudGameUtils {

    // Running inside the cloud gaming environment is detected by whether its daemon service can be bound.
    fun isCloudGame(activity: Activity): Boolean {
        val intent = Intent("com.cloud.taptap.gaming.daemon").apply {
            setPackage("com.cloud.taptap.gaming")
        }

        // Both callbacks are empty because the probe reads only the return value of bindService,
        // not the connection itself.
        val connection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            }

            override fun onServiceDisconnected(name: ComponentName?) {
            }
        }
        val isBound = activity.bindService(intent, connection, Context.BIND_AUTO_CREATE)
        return if (isBound) {
            // This runs only when the bind succeeded, so the probe does not leave a live binding
            // behind.
            activity.unbindService(connection)
            true
        } else {
            false
        }
    }
}
