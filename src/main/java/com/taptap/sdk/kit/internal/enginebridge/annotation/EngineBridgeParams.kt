package com.taptap.sdk.kit.internal.enginebridge.annotation

/**
 * Names a bridge method's argument as the engine sends it.
 */
@Target(AnnotationTarget.VALUE_PARAMETER)
@Retention(AnnotationRetention.RUNTIME)
annotation class EngineBridgeParams(val value: String)
