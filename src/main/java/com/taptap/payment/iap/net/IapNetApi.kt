/*
 * Two generic Retrofit calls: @Url replaces the relative path per request, and the GET turns each
 * map entry into a query parameter.
 */
package com.taptap.payment.iap.net

import com.taptap.sdk.base.network.annotation.Module
import com.taptap.sdk.base.network.annotation.RequiresAuthorization
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.QueryMap
import retrofit2.http.Url

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Callers supply each address, and responses stay as raw JSON for the caller to decode.
 */
@Module(
  version = "4.10.9",
  name = "TapPayment"
)
@RequiresAuthorization
internal interface IapNetApi {
	
	/**
	 * An absolute url ignores the base URL entirely; a relative one resolves against it.
	 */
	@POST
	suspend fun postUrl(@Url url: String, @Body body: JsonObject): JsonElement
	
	@GET
	suspend fun getUrl(@Url url: String, @QueryMap params: Map<String, String>): JsonElement
}
