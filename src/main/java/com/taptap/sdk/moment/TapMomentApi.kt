/*
 * Wraps the moment server's Retrofit endpoints in suspend functions that turn any thrown error
 * (network, HTTP status, decoding or a missing id) into a failed Result, so callers branch with
 * onSuccess and onFailure instead of catching.
 */
package com.taptap.sdk.moment

import com.taptap.sdk.common.network.provideRetrofitWithLog
import com.taptap.sdk.kit.internal.extensions.getBaseUrl
import com.taptap.sdk.moment.legacy.entity.NoticeInfo
import com.taptap.sdk.moment.model.PublishMetaData
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * The moment server's requests; each answer comes back as a Result.
 */
internal object TapMomentApi {
  private interface Api {
    /**
     * client_id and xua go out as query parameters and the answer decodes straight into
     * NoticeInfo.
     */
    @GET("/moment/v1/notice")
    suspend fun getNoticeInfo(@Query("client_id") clientId: String, @Query("xua") xua: String): NoticeInfo

    /** Answers {"id": the new post's id}. */
    @POST("/moment/v1/publish")
    suspend fun publish(@Body metaData: PublishMetaData): JsonObject
  }

  // Looked up for each request, so it goes to the base URL set at that time.
  private val api: Api
    get() = provideRetrofitWithLog(getBaseUrl(), TapMomentInternal.enableLog).create(Api::class.java)

  suspend fun getNoticeInfo(clientId: String, xua: String): Result<NoticeInfo> =
    runCatching { api.getNoticeInfo(clientId, xua) }

  /** The new post's id. */
  suspend fun publish(metaData: PublishMetaData): Result<String> =
    runCatching { api.publish(metaData).getValue("id").jsonPrimitive.content }
}
