/*
 * Declares the compliance module's single GET endpoint on the shared Retrofit, without request
 * logging; answers arrive already unwrapped to their data.
 */
package com.taptap.sdk.compliance.internal

import com.taptap.sdk.common.network.provideRetrofitWithLog
import com.taptap.sdk.kit.internal.extensions.getBaseUrl
import kotlinx.serialization.json.JsonElement
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.QueryMap
import retrofit2.http.Url

internal interface ComplianceApi {
    /** The data of the server's answer at [path]. */
    @GET
    suspend fun get(
        @Url path: String,
        @QueryMap query: Map<String, String>,
        @HeaderMap headers: Map<String, String>,
    ): JsonElement?
}

/**
 * The compliance requests on the SDK's networking, looked up for each use so they go to the base URL
 * set at that time.
 */
internal val api: ComplianceApi
    get() = provideRetrofitWithLog(getBaseUrl(), enableLog = false).create(ComplianceApi::class.java)
