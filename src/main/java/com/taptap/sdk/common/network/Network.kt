/*
 * Builds and caches one Retrofit per base URL and log switch. Each request passes authorize, which
 * adds a bearer token for annotated interfaces, then failOnErrorStatus, which turns a non-2xx
 * status into a TapNetworkException, then the optional log. Response bodies go through unwrap,
 * which updates the server time from now, throws on success false and returns data, before being
 * decoded into the method's return type; request bodies are encoded to JSON with the same
 * serializers.
 */
package com.taptap.sdk.common.network

import com.taptap.sdk.base.network.annotation.RequiresAuthorization
import com.taptap.sdk.common.network.throwable.ApiErrBean
import com.taptap.sdk.common.network.throwable.TapNetworkException
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.kit.internal.time.TapTime
import com.taptap.sdk.login.api.LoginService
import com.taptap.sdk.servicemanager.ServiceManager
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.serializer
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Invocation
import retrofit2.Retrofit
import java.lang.reflect.Type
import java.util.concurrent.ConcurrentHashMap

/**
 * A Retrofit for the SDK's server at [baseUrl]. Answers come wrapped as
 * `{"success": .., "now": .., "data": ..}`: the data is decoded into the declared return type, and
 * an error answer (success false, or an HTTP error status) throws a [TapNetworkException] with its
 * data. [enableLog] logs each request and its answer.
 */
fun provideRetrofitWithLog(baseUrl: String, enableLog: Boolean): Retrofit =
    retrofits.getOrPut(baseUrl.trimEnd('/') + "/" to enableLog) {
        // Interceptors run in the order added, so log is innermost: it records raw responses,
        // error statuses included, before failOnErrorStatus throws for them.
        val client = OkHttpClient.Builder()
            .addInterceptor(::authorize)
            .addInterceptor(::failOnErrorStatus)
            .apply { if (enableLog) addInterceptor(::log) }
            .build()
        // Retrofit needs a base URL ending in a slash; "a/b//" and "a/b" both become "a/b/", the
        // same form as the cache key.
        Retrofit.Builder()
            .baseUrl(baseUrl.trimEnd('/') + "/")
            .client(client)
            .addConverterFactory(TapConverterFactory)
            .build()
    }

/**
 * The Retrofit (and its HTTP client, with its connection pool and threads) made for each base URL
 * and log setting: the modules that ask on every request reuse it.
 */
private val retrofits = ConcurrentHashMap<Pair<String, Boolean>, Retrofit>()

private const val TAG = "TapNetwork"

private val JSON_TYPE = "application/json; charset=utf-8".toMediaType()

/** Adds the signed-in account's token to the requests of @RequiresAuthorization interfaces. */
private fun authorize(chain: Interceptor.Chain): okhttp3.Response {
    val request = chain.request()
    // Retrofit tags each request with its Invocation, whose declaring class is the API interface;
    // a request without that tag passes unchanged.
    val api = request.tag(Invocation::class.java)?.method()?.declaringClass
    // Read per request, so signing in or out takes effect on the next call.
    val token = ServiceManager.getService(LoginService::class.java)?.currentTapAccount?.sdkToken
    if (api?.isAnnotationPresent(RequiresAuthorization::class.java) != true || token == null) {
        return chain.proceed(request)
    }
    return chain.proceed(request.newBuilder().header("Authorization", "Bearer ${token.accessToken}").build())
}

private fun failOnErrorStatus(chain: Interceptor.Chain): okhttp3.Response {
    val response = chain.proceed(chain.request())
    if (response.isSuccessful) return response
    // Reads and closes the error body; a missing body counts as empty text.
    val text = response.use { it.body?.string().orEmpty() }
    // Only a wrapped success-false body yields its own error; unwrap returning normally or failing
    // to parse leaves null here.
    val err = runCatching { unwrap(text) }.exceptionOrNull() as? TapNetworkException
    // Example: a 502 with an HTML body throws ApiErrBean(502) with msg built from the status line;
    // TapNetworkException is an IOException, so the call fails like a network error.
    throw err ?: TapNetworkException(ApiErrBean(response.code, msg = "HTTP ${response.code} ${response.message}"))
}

private fun log(chain: Interceptor.Chain): okhttp3.Response {
    val request = chain.request()
    TapLogger.logd(TAG, "--> ${request.method} ${request.url}")
    return try {
        chain.proceed(request).also { TapLogger.logd(TAG, "<-- ${it.code} ${request.url}") }
    } catch (e: Exception) {
        TapLogger.loge(TAG, "<-- failed ${request.url}", e)
        throw e
    }
}

/**
 * The data of a wrapped answer, whose `now` sets [TapTime]; throws the error of a `success: false` one. An answer that is not
 * wrapped is the data itself.
 */
private fun unwrap(text: String): JsonElement {
    val root = TapJson.json.parseToJsonElement(text)
    // JSON without a top-level success key, such as a bare array, is returned as the data itself.
    if (root !is JsonObject || "success" !in root) return root
    // Applied before the success check, so error answers also update the server time; a missing or
    // non-integer now is skipped.
    root["now"]?.jsonPrimitive?.longOrNull?.let(TapTime::updateServerTime)
    val data = root["data"] ?: JsonNull
    // Only an explicit false fails; true or null returns the data.
    if (root["success"]?.jsonPrimitive?.booleanOrNull == false) {
        throw TapNetworkException(TapJson.json.decodeFromJsonElement(ApiErrBean.serializer(), data))
    }
    return data
}

private object TapConverterFactory : Converter.Factory() {

    override fun responseBodyConverter(
        type: Type,
        annotations: Array<out Annotation>,
        retrofit: Retrofit,
    ): Converter<ResponseBody, *> {
        // Claims every return type; a type without a serializer throws here, when Retrofit first
        // prepares that method.
        val serializer = TapJson.json.serializersModule.serializer(type)
        return Converter<ResponseBody, Any?> { body ->
            TapJson.json.decodeFromJsonElement(serializer, unwrap(body.use { it.string() }))
        }
    }

    override fun requestBodyConverter(
        type: Type,
        parameterAnnotations: Array<out Annotation>,
        methodAnnotations: Array<out Annotation>,
        retrofit: Retrofit,
    ): Converter<*, RequestBody> {
        val serializer = TapJson.json.serializersModule.serializer(type)
        return Converter<Any?, RequestBody> { TapJson.json.encodeToString(serializer, it).toRequestBody(JSON_TYPE) }
    }
}
