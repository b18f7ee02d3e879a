/*
 * Default-empty listener of app-wide activity events, so an implementer overrides only what it
 * needs; TapActivityLifecycleTracker drives it.
 */
package com.taptap.sdk.base.utils.lifecycle

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle

/**
 * The activity callbacks of the whole app, plus [onForeground] when its first activity starts and
 * [onBackground] when its last started activity stops. Every method has an empty body.
 */
interface TapActivityLifecycleCallbacks : Application.ActivityLifecycleCallbacks {

    /**
     * Called by the tracker right after onActivityStarted of the first activity to start, with
     * that activity as the context.
     */
    fun onForeground(context: Context) {}

    /**
     * Called right after onActivityStopped of the last started activity, with that activity as the
     * context.
     */
    fun onBackground(context: Context) {}

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}
