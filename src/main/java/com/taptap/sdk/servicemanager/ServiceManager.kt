/*
 * Keeps two concurrent maps, service interface to implementation classes and implementation class
 * to its single instance. register merges class sets, getServices creates missing instances
 * reflectively, and getService takes the first of them.
 */
package com.taptap.sdk.servicemanager

import java.util.concurrent.ConcurrentHashMap

/**
 * The SDK's services: each service interface maps to its implementation classes (registered from
 * the modules' service factories by ServiceManagerComponent). Each implementation is made once,
 * on first use, with its no-argument constructor.
 */
object ServiceManager {

    /** Marks a service interface. */
    interface Service

    private val implementations = ConcurrentHashMap<Class<*>, Set<Class<*>>>()

    private val instances = ConcurrentHashMap<Class<*>, Any>()

    /** Adds what a service factory's provide() returned. */
    fun register(services: Map<Class<*>, Set<Class<*>>>) {
        // merge adds to an existing set, so a second factory naming the same interface extends it;
        // Set plus keeps the order and drops duplicates.
        services.forEach { (service, impls) ->
            implementations.merge(service, impls) { old, new -> old + new }
        }
    }

    /** The first implementation of [clazz], or null when no module provides one. */
    @JvmStatic
    fun <T> getService(clazz: Class<T>): T? = getServices(clazz).firstOrNull()

    /** Every implementation of [clazz], in the order the factories listed them. */
    @JvmStatic
    fun <T> getServices(clazz: Class<T>): List<T> =
        implementations[clazz].orEmpty().map { impl ->
            clazz.cast(instances.getOrPut(impl) { impl.getDeclaredConstructor().newInstance() })
        }
}
