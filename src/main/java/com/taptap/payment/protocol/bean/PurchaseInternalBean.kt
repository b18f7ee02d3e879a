/*
 * Models a purchase order exchanged as JSON, mapping snake_case keys onto properties, with nested
 * models for per-provider payment parameters. The order state travels as an integer code and is
 * converted by a custom serializer. Unknown codes fall back to UNKNOWN. The provider parameter
 * classes are independent of one another. AlipayPlus and Generic expose a url that picks the first
 * non-null link in a fixed order.
 */
package com.taptap.payment.protocol.bean

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonNames

/**
 * Properties without defaults (itemId, price, id, client, userOpenID, region) must appear in the
 * input, or decoding fails with a missing-field error.
 */
@Serializable
data class PurchaseInternalBean(
    @SerialName("goods_open_id")
    var itemId: String,

    @SerialName("quantity")
    var quantity: Int = 1, // 购买数量

    @SerialName("extra")
    var obfuscatedAccountId: String? = null,

    @SerialName("price")
    var price: TapTapPriceBean,

    @SerialName("order_id")
    var id: String,

    @SerialName("order_token")
    var orderToken: String? = null,

    @SerialName("purchase_token")
    var purchaseToken: String? = null,

    @SerialName("purchase_time")
    var purchaseTime: Long? = null,

    @SerialName("state")
    @JsonNames("status")
    var state: State = State.UNKNOWN,

    @SerialName("client_id")
    var client: String,

    @SerialName("open_id")
    var userOpenID: String,

    @SerialName("region")
    var region: RegionBean,

    @SerialName("transaction_id")
    var transactionId: String? = null
) {
    /**
     * Encoded as its integer code rather than its name, through the nested Serializer.
     */
    @Serializable(with = State.Serializer::class)
    enum class State(
        val code: Int
    ) {
        /**
         * Acts as the fallback for any code not listed here, and is also the default state of a
         * new bean.
         */
        UNKNOWN(-1),
        PAYMENT_PENDING(2),
        PAID(3),
        COMPLETED(4),
        PAYMENT_TIMEOUT(5),

        REFUNDING(20),
        REFUNDED(21),
        REFUND_FAILED(22),
        REFUND_REJECTED(23);

        @Suppress("EXPERIMENTAL_API_USAGE")
        class Serializer : KSerializer<State> {

            override val descriptor: SerialDescriptor =
                PrimitiveSerialDescriptor(State::class.simpleName.orEmpty(), PrimitiveKind.INT)

            /**
             * Lossy round trip: decoding code 7 yields UNKNOWN, and serializing it again writes
             * -1, not 7.
             */
            override fun deserialize(decoder: Decoder): State = fromCode(decoder.decodeInt())
            override fun serialize(encoder: Encoder, value: State) = encoder.encodeInt(value.code)
        }

        companion object {
            /**
             * Linear scan over the entries; each code is distinct, so at most one entry can match.
             */
            fun fromCode(code: Int): State = entries.firstOrNull { it.code == code } ?: UNKNOWN
        }
    }

    class Params {
        @Serializable
        data class AlipayPlus(
            var error: String? = null,
            @SerialName("msg") var message: String? = null,
            @SerialName("schema_url") var schemaUrl: String? = null,
            @SerialName("applink_url") var applinkUrl: String? = null,
            @SerialName("normal_url") var normalUrl: String? = null
        ) {
            /**
             * Prefers the app link over the normal URL; schemaUrl is never considered.
             */
            val url: String?
                get() = applinkUrl ?: normalUrl
        }

        @Serializable
        data class PayPal(
            var id: String? = null,
            var link: String? = null,
            var clientId: String? = null,
        )

        @Serializable
        data class Generic(
            var error: String? = null,
            @SerialName("msg") var message: String? = null,
            @SerialName("schema_url") var schemaUrl: String? = null,
            @SerialName("applink_url") var appLinkUrl: String? = null,
            @SerialName("normal_url") var normalUrl: String? = null,
            @SerialName("payment_url") var paymentUrl: String? = null
        ) {
            /**
             * Resolution order is app link, then normal URL, then payment URL. For example, with
             * only paymentUrl set, that value is returned.
             */
            val url: String?
                get() = appLinkUrl ?: normalUrl ?: paymentUrl
        }

        @Serializable
        data class Stripe(
            var customer: String? = null,
            @SerialName("ephemeral_key") var ephemeralKey: String? = null,
            @SerialName("payment_intent") var paymentIntent: String? = null,
            @SerialName("payment_intent_id") var paymentIntentId: String? = null,
            @SerialName("publishable_key") var publishableKey: String? = null,
        )

        /**
         * A plain class rather than a data class, so it has no generated equals or copy. Both
         * properties default to null, so an empty JSON object decodes.
         */
        @Serializable
        class Braintree {
            @SerialName("client_token")
            var clientToken: String? = null
            var error: String? = null
        }
    }
}
