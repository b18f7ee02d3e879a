package com.taptap.sdk.kit.internal.enginebridge.annotation

/**
 * Names a bridge method as the engine calls it.
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class EngineBridgeMethod(val value: String)
