/*
 * Carries one payment method's data both as kotlinx JSON and as an Android Parcel. The secondary
 * constructor reads fields in exactly the order writeToParcel writes them, so the two must change
 * together. Params travel through the parcel as JSON text and are re-parsed on read.
 * stripeNewCardParams is skipped by JSON and never written to the parcel, so it comes back null
 * after either round trip. Type is encoded by name in both formats.
 */
package com.taptap.payment.protocol.bean

import android.os.Parcel
import android.os.Parcelable
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonElement

@Serializable
data class PaymentMethodBean(
    var provider: String = "",
    var method: String = "",
    @SerialName("is_generic")
    var isGeneric: Boolean = false,
    @SerialName("auth_code_field")
    var authCodeField: String? = null,
    var text: String? = "",
    var icon: String? = null,
    var activated: Boolean = true,
    @SerialName("can_refund")
    var canRefund: Boolean = true,
    var price: TapTapPriceBean = TapTapPriceBean(),
    var type: Type? = null,
    @SerialName("method_hash")
    var methodHash: String? = null,
    var params: JsonElement? = null,
    @Transient
    var stripeNewCardParams: Any? = null,
) : Parcelable {

    /**
     * Reads positionally, matching writeToParcel's order. A missing provider or method becomes an
     * empty string and a missing price becomes a default TapTapPriceBean. text, icon and the other
     * nullable strings keep null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readByte() != 0.toByte(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readByte() != 0.toByte(),
        parcel.readByte() != 0.toByte(),
        parcel.readParcelable(TapTapPriceBean::class.java.classLoader) ?: TapTapPriceBean(),
        parcel.readParcelable(Type::class.java.classLoader),
        parcel.readString(),
        // params were written as their JSON text
        try {
            // A malformed JSON string is logged and yields null params instead of failing the
            // whole object.
            parcel.readString()?.let { TapJson.json.parseToJsonElement(it) }
        } catch (e: Exception) {
            TapLogger.loge("TapJson", null, e)
            null
        },
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(provider)
        dest.writeString(method)
        dest.writeByte(if (isGeneric) 1 else 0)
        dest.writeString(authCodeField)
        dest.writeString(text)
        dest.writeString(icon)
        dest.writeByte(if (activated) 1 else 0)
        dest.writeByte(if (canRefund) 1 else 0)
        dest.writeParcelable(price, flags)
        dest.writeParcelable(type, flags)
        dest.writeString(methodHash)
        // JsonElement.toString gives its JSON text, which the constructor parses back. Null params
        // write a null string and read back as null.
        dest.writeString(params?.toString())
    }

    override fun describeContents(): Int = 0

    /**
     * Naming the companion CREATOR exposes it as the static CREATOR field that Android looks up
     * when unparceling.
     */
    companion object CREATOR : Parcelable.Creator<PaymentMethodBean> {
        override fun createFromParcel(parcel: Parcel): PaymentMethodBean {
            return PaymentMethodBean(parcel)
        }

        override fun newArray(size: Int): Array<PaymentMethodBean?> {
            return arrayOfNulls(size)
        }
    }

    @Serializable(with = Type.Serializer::class)
    enum class Type : Parcelable {

        AUTO_DEBIT, AUTO_DEBIT_ADD, CHECKOUT_PAYMENT;

        companion object {

            @JvmField
            val CREATOR: Parcelable.Creator<Type> = object : Parcelable.Creator<Type> {
                override fun createFromParcel(parcel: Parcel): Type {
                    // Reads back the constant name stored by writeToParcel.
                    return valueOf(parcel.readString()!!)
                }

                override fun newArray(size: Int): Array<Type?> {
                    return arrayOfNulls(size)
                }
            }

            /**
             * Matches names exactly and case-sensitively. For example, "AUTO_DEBIT" gives
             * AUTO_DEBIT, while "auto_debit" or any unknown code gives CHECKOUT_PAYMENT. JSON
             * decoding therefore never fails on an unexpected type.
             */
            fun fromCode(code: String): Type {
                values().forEach {
                    if (it.name == code) {
                        return it
                    }
                }
                return CHECKOUT_PAYMENT
            }

        }

        class Serializer : KSerializer<Type> {

            /**
             * A STRING primitive descriptor makes Type appear in JSON as a bare string, not as an
             * object.
             */
            override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor(
                Type::class.simpleName ?: "",
                PrimitiveKind.STRING
            )

            override fun deserialize(decoder: Decoder): Type {
                return fromCode(decoder.decodeString())
            }

            override fun serialize(encoder: Encoder, value: Type) {
                encoder.encodeString(value.name)
            }
        }

        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(name)
        }
    }

    /**
     * Maps the JSON key payment_method_id onto id.
     */
    @Serializable
    data class StripeCardParams(
        @SerialName("payment_method_id")
        var id: String? = null,
    )
}
