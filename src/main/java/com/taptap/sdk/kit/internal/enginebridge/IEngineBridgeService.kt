package com.taptap.sdk.kit.internal.enginebridge

/**
 * Marks a service the engine can call through [EngineBridge].
 */
interface IEngineBridgeService
