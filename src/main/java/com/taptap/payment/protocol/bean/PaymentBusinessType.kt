/*
 * Maps payment business types to string codes for kotlinx.serialization: serialize writes each
 * entry's code, and deserialize resolves it through fromCode, so unknown codes decode as DEFAULT.
 */
package com.taptap.payment.protocol.bean

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable(with = PaymentBusinessType.Serializer::class)
public enum class PaymentBusinessType(
  public val code: String,
) {
  DEFAULT("DEFAULT"),
  IAP("IAP"),
  GAME("GAME"),
  ;

  public companion object {
    /**
     * Matches codes exactly, so any unmatched string, including empty or differently cased text
     * such as "iap", yields DEFAULT rather than throwing.
     */
    public fun fromCode(code: String): PaymentBusinessType =
      entries.firstOrNull { it.code == code } ?: DEFAULT
  }

  public class Serializer : KSerializer<PaymentBusinessType> {
    /**
     * A primitive string kind makes the enum encode as a bare string like "GAME".
     */
    override val descriptor: SerialDescriptor =
      PrimitiveSerialDescriptor(PaymentBusinessType::class.simpleName.orEmpty(), PrimitiveKind.STRING)

    override fun serialize(
      encoder: Encoder,
      value: PaymentBusinessType,
    ) {
      encoder.encodeString(value.code)
    }

    override fun deserialize(decoder: Decoder): PaymentBusinessType {
      return PaymentBusinessType.fromCode(decoder.decodeString())
    }
  }
}
