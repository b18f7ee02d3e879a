/*
 * Holds kotlinx.serialization models for per-provider payment parameters, with one nested class
 * per payment provider. Every field is nullable and defaults to null, so JSON that lacks a key
 * still decodes. SerialName maps the snake_case or provider-specific keys onto Kotlin property
 * names. Two models derive a url from whichever link field is set, and WechatApp can check that
 * its fields are complete before a payment starts.
 */
package com.taptap.payment.protocol.bean

import androidx.annotation.Keep
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The outer class has no members of its own and serves only to group the nested models.
 */
class ProviderParamsBean {
    @Keep
    @Serializable
    data class Stripe(
            var error: String? = null,
            var customer: String? = null,
            @SerialName("payment_method_id") var paymentMethodId: String? = null,
            @SerialName("ephemeral_key") var ephemeralKey: String? = null,
            @SerialName("payment_intent") var paymentIntent: String? = null,
            @SerialName("payment_intent_id") var paymentIntentId: String? = null,
            @SerialName("publishable_key") var publishableKey: String? = null
    )

    @Keep
    @Serializable
    class AlipayCN {
        /**
         * The JSON key is "pay_info", not the property name orderStr.
         */
        @SerialName("pay_info") var orderStr: String? = null
        @SerialName("normal_url") var orderUrl: String? = null
    }

    @Keep
    @Serializable
    data class WechatApp(
            var error: String? = null,
            @SerialName("appid") var appId: String? = null,
            @SerialName("partnerid") var partnerId: String? = null,
            @SerialName("prepayid") var prepayId: String? = null,
            @SerialName("noncestr") var nonceStr: String? = null,
            var timestamp: String? = null,
            @SerialName("package") var packageValue: String? = null,
            var sign: String? = null
    ) {
        // True when every field needed to start the WeChat payment is present
        fun dataAvailable(): Boolean =
                appId != null &&
                        partnerId != null &&
                        prepayId != null &&
                        nonceStr != null &&
                        timestamp != null &&
                        packageValue != null &&
                        sign != null
    }

    @Keep
    @Serializable
    data class PayPal(
            var id: String? = null,
            var link: String? = null,
            @SerialName("clientId") var clientId: String? = null
    )

    @Keep
    @Serializable
    data class AlipayPlus(
            var error: String? = null,
            @SerialName("msg") var message: String? = null,
            @SerialName("schema_url") var schemaUrl: String? = null,
            @SerialName("applink_url") var applinkUrl: String? = null,
            @SerialName("normal_url") var normalUrl: String? = null
    ) {
        /**
         * Prefers applinkUrl: for example, applinkUrl null and normalUrl "x" yields "x". It is
         * null only when both are null, and as a getter without a backing field it is not
         * serialized.
         */
        val url: String?
            get() = applinkUrl ?: normalUrl
    }

    @Keep
    @Serializable
    data class Generic(
            var error: String? = null,
            @SerialName("msg") var message: String? = null,
            @SerialName("applink_url") var appLinkUrl: String? = null,
            @SerialName("normal_url") var normalUrl: String? = null,
            @SerialName("payment_url") var paymentUrl: String? = null,
            @SerialName("auth_code_field") var authCodeField: String? = null
    ) {
        /**
         * The first non-null of appLinkUrl, normalUrl and paymentUrl wins, even if it is an empty
         * string. authCodeField takes no part in this.
         */
        val url: String?
            get() = appLinkUrl ?: normalUrl ?: paymentUrl
    }

    @Keep
    @Serializable
    class Braintree {
        /**
         * Read from the "client_token" key, and it stays null if that key is absent.
         */
        @SerialName("client_token") var clientToken: String? = null
        var error: String? = null
    }
}
