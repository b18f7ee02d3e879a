/*
 * Serializes BigDecimal values as one chosen primitive type; each nested object is a separate
 * KSerializer that converts through that type, and Base supplies a shared descriptor built from
 * the object's kind. Integer variants decode through Long via BigDecimal.valueOf, floating
 * variants through the decimal text of the decoded number, and STRING through the text itself.
 */
package com.taptap.payment.protocol.serialization

import java.math.BigDecimal
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * a custom serializer for `BigDecimal`.
 */
class BigNumberSerializer {

    interface Base : KSerializer<BigDecimal> {
        val kind: PrimitiveKind

        /**
         * The serial name joins "BigNumber" with the kind, so each variant gets its own descriptor
         * name.
         */
        override val descriptor: SerialDescriptor
            get() = PrimitiveSerialDescriptor("BigNumber$kind", kind)
    }

    object BYTE : Base {
        override val kind = PrimitiveKind.BYTE

        override fun deserialize(decoder: Decoder) = BigDecimal.valueOf(
            decoder.decodeByte().toLong()
        )

        override fun serialize(encoder: Encoder, value: BigDecimal) = encoder.encodeByte(value.toByte())
    }

    object SHORT : Base {
        override val kind = PrimitiveKind.SHORT

        override fun deserialize(decoder: Decoder) = BigDecimal.valueOf(
            decoder.decodeShort().toLong()
        )

        override fun serialize(encoder: Encoder, value: BigDecimal) = encoder.encodeShort(value.toShort())
    }

    object INT : Base {
        override val kind = PrimitiveKind.INT

        override fun deserialize(decoder: Decoder) = BigDecimal.valueOf(
            decoder.decodeInt().toLong()
        )

        /**
         * Encoding narrows the value: toInt drops any fraction, so 3.7 is written as 3, and the
         * BYTE, SHORT and LONG variants narrow the same way.
         */
        override fun serialize(encoder: Encoder, value: BigDecimal) = encoder.encodeInt(value.toInt())
    }

    object LONG : Base {
        override val kind = PrimitiveKind.LONG

        override fun deserialize(decoder: Decoder) = BigDecimal.valueOf(
            decoder.decodeLong()
        )

        override fun serialize(encoder: Encoder, value: BigDecimal) = encoder.encodeLong(value.toLong())
    }

    object FLOAT : Base {
        override val kind = PrimitiveKind.FLOAT

        /**
         * Building from toString keeps the short decimal form: 0.1f becomes BigDecimal 0.1,
         * whereas converting the float directly would give its full binary expansion
         * 0.100000001490116119384765625.
         */
        override fun deserialize(decoder: Decoder) = BigDecimal(
            decoder.decodeFloat().toString()
        )

        override fun serialize(encoder: Encoder, value: BigDecimal) = encoder.encodeFloat(value.toFloat())
    }

    object DOUBLE : Base {
        override val kind = PrimitiveKind.DOUBLE

        override fun deserialize(decoder: Decoder) = BigDecimal(
            decoder.decodeDouble().toString()
        )

        override fun serialize(encoder: Encoder, value: BigDecimal) = encoder.encodeDouble(value.toDouble())
    }

    object STRING : Base {
        override val kind = PrimitiveKind.STRING

        override fun deserialize(decoder: Decoder) = BigDecimal(decoder.decodeString())

        /**
         * toPlainString avoids exponent notation, so a value held as 1E+3 is written as "1000";
         * BigDecimal(String) reads either form back.
         */
        override fun serialize(encoder: Encoder, value: BigDecimal) = encoder.encodeString(value.toPlainString())
    }
}
