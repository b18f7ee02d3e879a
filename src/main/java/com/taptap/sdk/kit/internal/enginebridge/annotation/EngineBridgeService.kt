package com.taptap.sdk.kit.internal.enginebridge.annotation

/**
 * Names a bridge service interface as the engine calls it.
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class EngineBridgeService(val value: String)
