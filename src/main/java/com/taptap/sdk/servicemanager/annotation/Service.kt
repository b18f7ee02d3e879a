package com.taptap.sdk.servicemanager.annotation

/**
 * Marks a class that implements a ServiceManager.Service and is listed by its module's service
 * factory.
 */
@Target(AnnotationTarget.CLASS)
annotation class Service
