/*
 * Engine-side receiver that EngineBridge hands unchanged to the bridge method.
 */
package com.taptap.sdk.kit.internal.enginebridge

/**
 * Implemented on the engine side; receives a bridge method's result as text.
 */
interface EngineBridgeCallback {
    fun onResult(result: String)
}
