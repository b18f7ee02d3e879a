package com.taptap.sdk.base.network.annotation

/**
 * The requests of an API interface so marked carry the signed-in account's token
 * (`Authorization: Bearer <access token>`).
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class RequiresAuthorization
