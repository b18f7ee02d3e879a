/*
 * Registers itself once with the Application and passes every activity event on to its listeners,
 * adding foreground and background events. It keeps the identity hashes of started activities: a
 * start into an empty set fires onForeground after onActivityStarted, and a stop that empties the
 * set fires onBackground after onActivityStopped. Listeners sit in a copy-on-write list, so one
 * may register or unregister while events are delivered.
 */
package com.taptap.sdk.base.utils.lifecycle

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Follows the app's activities (from TapTapSdk.init on) and tells the registered callbacks.
 */
object TapActivityLifecycleTracker : Application.ActivityLifecycleCallbacks {

    private val callbacks = CopyOnWriteArrayList<TapActivityLifecycleCallbacks>()

    /** The started activities, by identity (changed on the main thread only). */
    private val started = mutableSetOf<Int>()

    private var application: Application? = null

    /**
     * Starts following the app's activities. An activity passed in counts as started: the game
     * calls init from its running activity.
     */
    fun init(context: Context) {
        val app = context.applicationContext as Application
        // Compared by identity so a repeated init does not register twice; a different Application
        // starts the count afresh.
        if (app !== application) {
            started.clear()
            application = app.also { it.registerActivityLifecycleCallbacks(this) }
        }
        // The calling activity started before registration, so it is counted here; otherwise the
        // next activity's start would look like a return to the foreground.
        if (context is Activity) started += System.identityHashCode(context)
    }

    @JvmStatic
    fun registerActivityLifecycleCallbacks(callback: TapActivityLifecycleCallbacks) {
        // A listener added twice is kept once and called once.
        callbacks.addIfAbsent(callback)
    }

    @JvmStatic
    fun unregisterActivityLifecycleCallbacks(callback: TapActivityLifecycleCallbacks) {
        callbacks.remove(callback)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        callbacks.forEach { it.onActivityCreated(activity, savedInstanceState) }
    }

    override fun onActivityStarted(activity: Activity) {
        val first = started.isEmpty()
        started += System.identityHashCode(activity)
        callbacks.forEach { it.onActivityStarted(activity) }
        if (first) callbacks.forEach { it.onForeground(activity) }
    }

    override fun onActivityResumed(activity: Activity) {
        callbacks.forEach { it.onActivityResumed(activity) }
    }

    override fun onActivityPaused(activity: Activity) {
        callbacks.forEach { it.onActivityPaused(activity) }
    }

    override fun onActivityStopped(activity: Activity) {
        // Stopping an activity never counted leaves last false. Example: started {A, B}; B stops,
        // leaving {A} and no event; A stops, the set empties and onBackground fires.
        val last = started.remove(System.identityHashCode(activity)) && started.isEmpty()
        callbacks.forEach { it.onActivityStopped(activity) }
        if (last) callbacks.forEach { it.onBackground(activity) }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        callbacks.forEach { it.onActivitySaveInstanceState(activity, outState) }
    }

    override fun onActivityDestroyed(activity: Activity) {
        callbacks.forEach { it.onActivityDestroyed(activity) }
    }
}
