/*
 * Dispatches the engine's string-based calls to Kotlin services by reflection. On first use it
 * instantiates each listed service class and indexes it by the @EngineBridgeService name on the
 * interface it implements. A call finds the interface method whose @EngineBridgeMethod name
 * matches, fills its parameters from the JSON arguments, the current Unity activity and the
 * callback, and invokes it; every failure is logged and swallowed.
 */
package com.taptap.sdk.kit.internal.enginebridge

import android.app.Activity
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.enginebridge.annotation.EngineBridgeMethod
import com.taptap.sdk.kit.internal.enginebridge.annotation.EngineBridgeParams
import com.taptap.sdk.kit.internal.enginebridge.annotation.EngineBridgeService
import com.unity3d.player.UnityPlayer
import org.json.JSONArray
import org.json.JSONObject

/**
 * The entry the engine calls: a service name, a method name, the arguments as a JSON object keyed
 * by their [EngineBridgeParams] names, and a callback for the methods that answer.
 */
object EngineBridge {
    private const val TAG = "EngineBridge"

    /**
     * Registered by class name, so a module left out of the game only logs. Keyed by the name in
     * the [EngineBridgeService] annotation of the interface each one implements.
     */
    private val services: Map<String, Pair<Class<*>, IEngineBridgeService>> by lazy {
        // Two services with the same bridge name leave only the later one.
        listOf(
            "com.taptap.payment.sdk.unity.BridgePaymentServiceImpl",
            "com.taptap.sdk.moment.unity.BridgeMomentServiceImpl",
        ).mapNotNull { className ->
            try {
                // Needs a no-argument constructor; a missing class or failed cast is caught and
                // logged below.
                val service = Class.forName(className).getDeclaredConstructor().newInstance() as IEngineBridgeService
                // Throws when no implemented interface carries the annotation, and that is caught
                // too.
                val api = service.javaClass.interfaces.first { it.isAnnotationPresent(EngineBridgeService::class.java) }
                api.getAnnotation(EngineBridgeService::class.java)!!.value to (api to service)
            } catch (e: Exception) {
                TapLogger.loge(TAG, "register $className failed", e)
                null
            }
        }.toMap()
    }

    @JvmStatic
    fun call(serviceName: String, methodName: String, args: String?, callback: EngineBridgeCallback?) {
        val (api, service) = services[serviceName]
            ?: return TapLogger.loge(TAG, "no bridge service $serviceName")
        // Matches the annotation value, not the Kotlin name, and searches only the interface's
        // methods.
        val method = api.methods.firstOrNull { it.getAnnotation(EngineBridgeMethod::class.java)?.value == methodName }
            ?: return TapLogger.loge(TAG, "no bridge method $serviceName.$methodName")
        try {
            // Null or empty args yield an empty object; malformed JSON throws and is logged.
            val json = if (args.isNullOrEmpty()) JSONObject() else JSONObject(args)
            // An Activity is the engine's current one and a callback is the caller's; every other
            // argument is read from the JSON by its EngineBridgeParams name (absent -> null).
            val values = method.parameterTypes.mapIndexed { i, type ->
                val name = method.parameterAnnotations[i].filterIsInstance<EngineBridgeParams>().firstOrNull()?.value
                // Missing keys, JSON null and parameters without a name all give null.
                val value = name?.let { json.opt(it) }.takeIf { it != JSONObject.NULL }
                when {
                    Activity::class.java.isAssignableFrom(type) -> UnityPlayer.currentActivity
                    type == EngineBridgeCallback::class.java -> callback
                    // Example: ["a","b"] fills an Array<String> parameter; any other value is
                    // passed as its text, so 3 arrives as "3", and other parameter types must
                    // accept a String.
                    value is JSONArray && type == Array<String>::class.java -> Array(value.length()) { value.getString(it) }
                    else -> value?.toString()
                }
            }
            // The return value is dropped, so results reach the engine only through the callback.
            method.invoke(service, *values.toTypedArray())
        } catch (e: Exception) {
            TapLogger.loge(TAG, "call $serviceName.$methodName failed", e)
        }
    }
}
