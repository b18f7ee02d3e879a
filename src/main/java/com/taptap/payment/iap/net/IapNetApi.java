package com.taptap.payment.iap.net;

import com.taptap.sdk.base.network.annotation.Module;
import com.taptap.sdk.base.network.annotation.RequiresAuthorization;
import com.taptap.sdk.retrofit2.http.Body;
import com.taptap.sdk.retrofit2.http.GET;
import com.taptap.sdk.retrofit2.http.POST;
import com.taptap.sdk.retrofit2.http.QueryMap;
import com.taptap.sdk.retrofit2.http.Url;

import java.util.Map;

import coroutines.Continuation;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

/**
 * Callers supply each address, and responses stay as raw JSON for the caller to decode.
 */
@Module(
  version = "4.10.9",
  name = "TapPayment"
)
@RequiresAuthorization
interface IapNetApi {
	
	@POST
	Object postUrl(@Url String url, @Body JsonObject body, Continuation<? super JsonElement> continuation);
	
	@GET
	Object getUrl(@Url String url, @QueryMap Map<String, String> params, Continuation<? super JsonElement> continuation);
}
