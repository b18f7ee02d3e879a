/*
 * Decodes a payment API JSON response into a sealed result type. The nested Serializer reads the
 * boolean "success" field of the object and routes it to one of two serializers. True goes to the
 * Success serializer, built from the payload serializer it was given; false goes to the Failed
 * serializer, whose data is a ResultErrorBean. The companion serializer() is the entry point: it
 * derives the payload serializer from a reified type and wraps it in that Serializer.
 */
package com.taptap.payment.checkout.net.bean

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonContentPolymorphicSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.serializer

@Serializable
sealed class PaymentNetResponse<T> {
  @Serializable
  data class Success<T>(var data: T) : PaymentNetResponse<T>()

  @Serializable
  data class Failed(var data: ResultErrorBean) :
      PaymentNetResponse<ResultErrorBean>()

  // Chooses Success or Failed from the boolean "success" field of the JSON object.
  public class Serializer<T>(private val serializer: KSerializer<T>) :
      JsonContentPolymorphicSerializer<PaymentNetResponse<*>>(
          PaymentNetResponse::class) {
    override fun selectDeserializer(element: JsonElement):
        KSerializer<out PaymentNetResponse<*>> {
      // When "success" is absent, the safe calls yield null, so the else branch throws
      // SerializationException.
      return when (element.jsonObject["success"]?.jsonPrimitive?.boolean) {
        true -> Success.serializer(serializer)
        false -> Failed.serializer()
        else -> throw SerializationException("RESPONSE data structure is invalid")
      }
    }
  }

  var success: String = ""

  companion object {
    // Response serializer whose Success payload is decoded with the serializer of T.
    @OptIn(InternalSerializationApi::class)
    inline fun <reified T : Any> serializer(): Serializer<T> =
        Serializer(T::class.serializer())
  }
}
