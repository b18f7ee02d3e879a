package com.taptap.sdk.startup.annotation

/**
 * Marks an InitializeTask; TapTapSdk.init runs it once, after the tasks named (by class name) in
 * [dependsOn].
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class Initialize(val dependsOn: Array<String> = [])
