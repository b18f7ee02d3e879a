/*
 * Registration runs in the object's init, so it happens once, on first access to the object.
 * Factory names are tried in list order; each present factory is built with its no-argument
 * constructor and its provide() map merged into ServiceManager, so earlier factories'
 * implementations come first for getService.
 */
package com.taptap.sdk.servicemanager.utils

import com.taptap.sdk.servicemanager.ServiceManager

/**
 * Registers, when first touched, the services of every module present: each module has a factory
 * com.taptap.sdk.services.Sdk_<module>_ServiceFactory whose provide() maps service interfaces to
 * their implementations. Factories of modules left out of the app are skipped.
 */
object ServiceManagerComponent {

    private val FACTORIES = listOf(
        "Sdk_tap_core_ServiceFactory",
        "Sdk_tap_login_ServiceFactory",
        "Sdk_tap_payment_base_ServiceFactory",
        "Sdk_tap_payment_core_ServiceFactory",
        "Sdk_tap_payment_stripe_ServiceFactory",
        "Sdk_tap_payment_braintree_ServiceFactory",
        "Sdk_tap_payment_alipay_ServiceFactory",
        "Sdk_tap_payment_alipaycn_ServiceFactory",
        "Sdk_tap_payment_wechat_ServiceFactory",
    )

    init {
        FACTORIES.forEach { name ->
            val factory = try {
                Class.forName("com.taptap.sdk.services.$name")
            } catch (e: ClassNotFoundException) {
                // A missing class means the module is not in the app; only ClassNotFoundException
                // is skipped, so other reflection errors escape the init.
                return@forEach
            }
            @Suppress("UNCHECKED_CAST")
            ServiceManager.register(
                factory.getMethod("provide").invoke(factory.getDeclaredConstructor().newInstance())
                        as Map<Class<*>, Set<Class<*>>>
            )
        }
    }

    /** A property delegate that looks the service up on first read; null when none is provided. */
    inline fun <reified T> injectOrNull(): Lazy<T?> = lazy { ServiceManager.getService(T::class.java) }
}
